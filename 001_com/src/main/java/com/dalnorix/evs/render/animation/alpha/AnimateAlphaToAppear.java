/*
 * Fades a bitmap in. Each animation run gets a fresh context, and on every update that context
 * turns the linear progress into an alpha from 0 up to 255. drawAnim then paints the bitmap at
 * that alpha.
 */
package com.dalnorix.evs.render.animation.alpha;

import android.graphics.Paint;
import android.graphics.Rect;

import com.dalnorix.evs.render.animation.BaseAnimation;
import com.dalnorix.evs.render.context.LinearAnimationContext;
import com.dalnorix.xul.Graphics.XulAnimationDrawable;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.XulRenderContext;

public class AnimateAlphaToAppear extends BaseAnimation {

	public AnimateAlphaToAppear() {
	}

	@Override
	protected boolean drawAnim(XulAnimationDrawable.AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint defPaint) {
		if (bitmap != null) {
			Paint paint = XulRenderContext.getDefAlphaPicPaint();
			// The paint returned by getDefAlphaPicPaint is reused rather than created here, so the
			// alpha set on it stays after this draw.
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
		private int aniAlpha = 0;

		public AlphaAnimationContext() {
		}

		private int getAlpha() {
			return aniAlpha;
		}

		@Override
		public boolean updateAnimation(long curTime) {
			boolean x = super.updateAnimation(curTime);

			// Example: a percent of 0.5 gives (int) 127.5 = 127, and a percent of 1 gives fully
			// opaque 255.
			aniAlpha = (int) (255 * getPercent());

			return x;
		}
	}
}
