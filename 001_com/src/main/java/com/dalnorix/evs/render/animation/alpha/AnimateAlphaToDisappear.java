/*
 * Fades a bitmap out. The context made by createDrawingCtx lowers alpha as the linear progress
 * grows, and drawAnim paints the bitmap with the shared default alpha paint at the alpha last
 * computed.
 */
package com.dalnorix.evs.render.animation.alpha;

import android.graphics.Paint;
import android.graphics.Rect;

import com.dalnorix.evs.render.animation.BaseAnimation;
import com.dalnorix.evs.render.context.LinearAnimationContext;
import com.dalnorix.xul.Graphics.XulAnimationDrawable;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.XulRenderContext;

public class AnimateAlphaToDisappear extends BaseAnimation {

	public AnimateAlphaToDisappear() {
	}

	@Override
	protected boolean drawAnim(XulAnimationDrawable.AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint defPaint) {
		if (bitmap != null) {
			Paint paint = XulRenderContext.getDefAlphaPicPaint();
			paint.setAlpha(( (AlphaAnimationContext) ctx).getAlpha());
			dc.drawBitmap(bitmap, dst, paint);
		}
		return false;
	}

	@Override
	public XulAnimationDrawable.AnimationDrawingContext createDrawingCtx() {
		return new AlphaAnimationContext();
	}

	public static class AlphaAnimationContext extends LinearAnimationContext {
		private static final String TAG = "AnimateAlphaToDisappear." + AlphaAnimationContext.class.getSimpleName();
		/**
		 * Starts at 255 only until the first update. After that the value comes from the formula
		 * in updateAnimation.
		 */
		private int aniAlpha = 255;

		public AlphaAnimationContext() {
		}

		private int getAlpha() {
			return aniAlpha;
		}

		@Override
		public boolean updateAnimation(long curTime) {
			boolean x = super.updateAnimation(curTime);

			// Scaled from 200 rather than 255, so the first update already drops to 200. Example:
			// a percent of 0.25 gives 200 × 0.75 = 150, and a percent of 1 gives 0.
			aniAlpha = (int) (200.0f * (1 - getPercent()));

			return x;
		}
	}
}
