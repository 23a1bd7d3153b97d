/*
 * Reveals a bitmap through blinds that open over time. Each frame draws the bitmap into an
 * offscreen layer and then erases a strip from every blind cell using DST_OUT. Each strip narrows
 * as the progress rises, until nothing is erased at 100%. Strips run either vertically or
 * horizontally, and createDrawingCtx picks the direction at random whenever a new context is made.
 */
package com.dalnorix.evs.render.animation.blinds;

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

import java.util.Random;

public class AnimateBlindsToAppear extends BaseAnimation {
	private static final String TAG = AnimateBlindsToAppear.class.getSimpleName();
	/**
	 * True means 16 vertical strips across the width; false means 9 horizontal strips down the
	 * height.
	 */
	private boolean direction = true;

	public AnimateBlindsToAppear() {
	}

	RectF drawItemRect = new RectF();

	private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

	@Override
	protected boolean drawAnim(XulAnimationDrawable.AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint defPaint) {
		// src is the same object as dst, not a copy, so each copyRect below resets drawItemRect to
		// the destination bounds.
		Rect src = dst;

		XulUtils.copyRect(src, drawItemRect);

		Canvas cas = dc.getCanvas();
		// The separate layer limits the DST_OUT erasing below to the bitmap just drawn, instead of
		// clearing whatever is already on the canvas.
		int curLayer = cas.saveLayer(drawItemRect, defPaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		dc.drawBitmap(bitmap, dst, defPaint);

		float percent = ((LinearAnimationContext) ctx).getPercent();
		if (percent >= 1) {
			cas.restoreToCount(curLayer);
		} else {
			if (direction) {
				int dstWidth = XulUtils.calRectWidth(dst);
				//共计16格
				float blindsWidth = dstWidth / 16.0f;
				float offsetWidth = blindsWidth * percent;

				int i = 0;
				do {
					XulUtils.copyRect(src, drawItemRect);

					drawItemRect.right = dst.left + (i + 1) * blindsWidth;
					drawItemRect.left = drawItemRect.right - (blindsWidth - offsetWidth);

					defPaint.setXfermode(xfermode);
					cas.drawRect(drawItemRect, defPaint);

					i++;
				} while (!(drawItemRect.left >= dst.right));

			} else {
				int dstHeight = XulUtils.calRectHeight(dst);
				//共计9格
				float blindsHeight = dstHeight / 9.0f;
				float offsetHeight = blindsHeight * percent;

				int i = 0;
				do {
					XulUtils.copyRect(src, drawItemRect);

					drawItemRect.bottom = dst.top + (i + 1) * blindsHeight;
					drawItemRect.top = drawItemRect.bottom - (blindsHeight - offsetHeight);

					defPaint.setXfermode(xfermode);
					cas.drawRect(drawItemRect, defPaint);

					i++;
				} while (!(drawItemRect.top >= dst.bottom));
			}
			// defPaint comes from the caller, so the erase mode is cleared before the paint is
			// used anywhere else.
			defPaint.setXfermode(null);
			cas.restoreToCount(curLayer);
		}
		return false;
	}

	@Override
	public XulAnimationDrawable.AnimationDrawingContext createDrawingCtx() {
		// The direction is stored on the animation object, so it is re-rolled for each new
		// context.
		direction = new Random().nextBoolean();
		return new LinearAnimationContext();
	}
}
