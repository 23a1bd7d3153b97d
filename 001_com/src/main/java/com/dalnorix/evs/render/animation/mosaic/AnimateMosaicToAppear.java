/*
 * Reveals a bitmap as random square tiles appear. The grid size, cell counts and set of revealed
 * cells live on the animation object rather than on the context. createDrawingCtx clears the
 * initialised flag, and the next drawAnim rebuilds the grid from dst and empties the revealed set.
 * Each context update calls revealMosaic, which adds random cells until the revealed count matches
 * the progress. drawAnim draws the bitmap into a layer and erases every cell not yet revealed
 * using DST_OUT.
 */
package com.dalnorix.evs.render.animation.mosaic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.evs.render.animation.BaseAnimation;
import com.dalnorix.evs.render.context.LinearAnimationContext;
import com.dalnorix.xul.Graphics.XulAnimationDrawable;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.XulUtils;

import java.util.HashSet;
import java.util.Random;

public class AnimateMosaicToAppear extends BaseAnimation {
	private boolean initialised = false;
	private float mosaicSize;
	private int width;
	private int height;
	private int xCount;
	private int yCount;
	/**
	 * Holds row-major cell indexes, xCount * j + i.
	 */
	private HashSet<Integer> revealedMosaicSet = new HashSet<Integer>();
	private Random rng = new Random();

	public AnimateMosaicToAppear() {
	}

	private RectF rectF = new RectF();

	private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

	@Override
	protected boolean drawAnim(XulAnimationDrawable.AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint defPaint) {
		// The grid must be built before the layer is saved, because rectF is the layer bound and
		// is filled in there.
		initMosaicData(dst);
		Canvas cas = dc.getCanvas();
		int curLayer = cas.saveLayer(rectF, defPaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		float percent = ((LinearAnimationContext) ctx).getPercent();
		((LinearAnimationContext) ctx).getPercent();

		dc.drawBitmap(bitmap, dst, defPaint);
		// At full progress the mask is skipped, so the whole bitmap shows even if some cells were
		// never revealed.
		if (percent >= 1) {
			cas.restoreToCount(curLayer);
		} else {
			defPaint.setXfermode(xfermode);
			for (int j = 0; j < yCount; j++) {
				for (int i = 0; i < xCount; i++) {
					// Cells are positioned on the truncated integer size. Example: a size of
					// 20.625 places cells every 20 px.
					int mosaicSizeInt = ( (int) mosaicSize);
					if (revealedMosaicSet.contains(xCount * j + i)) {
						continue;
					}
					float left = i * mosaicSizeInt + dst.left;
					float top = j * mosaicSizeInt + dst.top;
					float right = left + mosaicSizeInt;
					float bottom = top + mosaicSizeInt;
					cas.drawRect(left, top, right, bottom, defPaint);
				}
			}
			defPaint.setXfermode(null);
			cas.restoreToCount(curLayer);
		}

		return false;
	}

	@Override
	public XulAnimationDrawable.AnimationDrawingContext createDrawingCtx() {
		initialised = false;
		return new LinearAnimationContext() {
			@Override
			public boolean updateAnimation(long curTime) {
				boolean x = super.updateAnimation(curTime);
				revealMosaic(getPercent());
				return x;
			}
		};
	}

	private void initMosaicData(Rect dst) {
		if (!initialised) {
			XulUtils.copyRect(dst, rectF);

			initialised = true;
			int[] xyCount = {0, 0};
			width = XulUtils.calRectWidth(dst);
			height = XulUtils.calRectHeight(dst);
			mosaicSize = calcMosaicSize(width, height, xyCount);
			xCount = xyCount[0];
			yCount = xyCount[1];
			revealedMosaicSet.clear();
		}
	}

	/**
	 * Always 16 columns wide. Example: width 320 and height 180 give a size of 20, 16 columns and
	 * ceil(9.0) = 9 rows.
	 */
	private float calcMosaicSize(float width, float height, int[] outXyCount) {
		float mosaicSize = width / 16.0f;
		if (outXyCount != null && outXyCount.length >= 2) {
			outXyCount[0] = Math.round(width / mosaicSize);
			outXyCount[1] = (int) Math.ceil(height / mosaicSize);
		}
		return mosaicSize;
	}

	private void revealMosaic(float percent) {
		// Before the first draw xCount and yCount are still 0, so nothing is revealed.
		int shouldReveal = Math.round(xCount * yCount * percent);
		while (revealedMosaicSet.size() < shouldReveal) {
			// Picks the idx-th still-hidden cell, which gives each hidden cell an equal chance.
			// Example: with 4 cells, {1} revealed and idx 1, the walk skips cell 0 (idx drops to
			// 0), skips cell 1 because it is revealed, and adds cell 2.
			int idx = rng.nextInt(xCount * yCount - revealedMosaicSet.size());
			for (int i = 0; i < xCount * yCount; i++) {
				if (revealedMosaicSet.contains(i)) {
					continue;
				}
				if (idx == 0) {
					revealedMosaicSet.add(i);
					break;
				}
				--idx;
			}
		}
	}
}
