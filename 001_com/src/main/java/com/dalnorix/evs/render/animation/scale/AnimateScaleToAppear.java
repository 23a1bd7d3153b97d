/*
 * Reveals a bitmap by growing the rectangle it is drawn into. The rectangle grows from one edge or
 * outward from the centre as the linear progress rises. mode selects the edge, and any value other
 * than RIGHT, BOTTOM, TOP or CENTER grows from the left.
 */
package com.dalnorix.evs.render.animation.scale;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.evs.render.animation.BaseAnimation;
import com.dalnorix.evs.render.context.LinearAnimationContext;
import com.dalnorix.xul.Graphics.XulAnimationDrawable;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.XulUtils;

public class AnimateScaleToAppear extends BaseAnimation {
	public static final String TAG = AnimateScaleToAppear.class.getSimpleName();

	public static final int MODE_LEFT = 0;
	public static final int MODE_RIGHT = 1;
	public static final int MODE_TOP = 2;
	public static final int MODE_BOTTOM = 3;
	public static final int MODE_CENTER = 4;

	private int mode = MODE_LEFT;

	public AnimateScaleToAppear() {
	}


	@Override
	protected boolean drawAnim(XulAnimationDrawable.AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint defPaint) {
		float percent = ((LinearAnimationContext) ctx).getPercent();
		// Nothing is drawn at 0%, which avoids drawing into an empty rectangle.
		if (percent != 0) {
			float width = dst.width();
			float height = dst.height();
			RectF rectDst = new RectF();
			XulUtils.copyRect(dst, rectDst);
			if (mode == MODE_RIGHT) {
				// Example: a width of 200 at a percent of 0.3 puts left 60 px before the right
				// edge.
				rectDst.left = (dst.right - (percent * width));
			}else if (mode == MODE_BOTTOM) {
				rectDst.top = (dst.bottom - (percent * height));
			}else if (mode == MODE_TOP) {
				rectDst.bottom = (dst.top + (percent * height));
			}else if (mode == MODE_CENTER) {
				float centerX = dst.left + width / 2;
				float centerY = dst.top + height / 2;
				// These are half-extents. At a percent of 1 they equal half the width and height,
				// so the rectangle again matches dst.
				float newWidth = percent * width/2;
				float newHeight = percent * height/2;

				rectDst.left = (centerX - (newWidth));
				rectDst.right = (centerX + (newWidth));
				rectDst.top = (centerY - (newHeight));
				rectDst.bottom = (centerY + (newHeight));
			} else {
				rectDst.right = (dst.left + (percent * width));
			}

			dc.save();
			dc.clipRect(rectDst);
			// The whole bitmap is drawn into the partial rectangle, so the picture is squeezed
			// rather than cropped. The clip keeps drawing inside that rectangle.
			dc.drawBitmap(bitmap, rectDst, defPaint);
			dc.restore();
		}

		return false;
	}

	@Override
	public XulAnimationDrawable.AnimationDrawingContext createDrawingCtx() {
		return new LinearAnimationContext();
	}
}
