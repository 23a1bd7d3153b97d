/*
 * Reveals a bitmap with a clock-like sweep. Each frame draws the bitmap into a layer and erases a
 * pie wedge centred on it with DST_OUT. The wedge shrinks from a full circle to nothing as the
 * progress goes from 0 to 1.
 */
package com.dalnorix.evs.render.animation.scan;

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

public class CenterScanToAppear extends BaseAnimation {

	public CenterScanToAppear() {
	}

	private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

	RectF tempRect = new RectF();

	@Override
	protected boolean drawAnim(XulAnimationDrawable.AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint defPaint) {
		// tempRect first serves as the layer bounds. It is then overwritten with the circle's
		// bounds after saveLayer has already used it.
		XulUtils.copyRect(dst, tempRect);
		Canvas cas = dc.getCanvas();
		int curLayer = cas.saveLayer(tempRect, defPaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		dc.drawBitmap(bitmap, dst, defPaint);

		float percent = ((LinearAnimationContext) ctx).getPercent();
		if (percent >= 1) {
			cas.restoreToCount(curLayer);
		} else {
			int dstWidth = XulUtils.calRectWidth(dst);
			int dstHeight = XulUtils.calRectHeight(dst);

			float centerX = (int) (dstWidth / 2 + dst.left);
			float centerY = (int) (dstHeight / 2 + dst.top);


			// Using half the diagonal as the radius makes the circle reach the corners, so the
			// wedge can cover the whole bitmap. The halves use integer division.
			float r = (float) Math.sqrt((dstWidth / 2) * (dstWidth / 2) + (dstHeight / 2) * (dstHeight / 2));
			tempRect.left = centerX - r;
			tempRect.top = centerY - r;
			tempRect.right = centerX + r;
			tempRect.bottom = centerY + r;


			// Example: a percent of 0.25 erases a 270° wedge and leaves a 90° sector visible. The
			// wedge starts at the 3 o'clock direction.
			int offsetAngle = (int) ((1.0f - percent) * 360.0f);

			defPaint.setXfermode(xfermode);

			cas.drawArc(tempRect, 0, offsetAngle, true, defPaint);

			cas.restoreToCount(curLayer);
			defPaint.setXfermode(null);    //避免后面再用到该画笔的地方也将图层清掉
		}

		return false;
	}

	@Override
	public XulAnimationDrawable.AnimationDrawingContext createDrawingCtx() {
		return new LinearAnimationContext();
	}
}
