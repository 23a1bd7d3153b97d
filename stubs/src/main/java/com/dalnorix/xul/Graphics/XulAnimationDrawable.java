// Stand-in for the UI engine (animated image), written from the app's callers.
package com.dalnorix.xul.Graphics;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public abstract class XulAnimationDrawable extends XulDrawable {
	public abstract AnimationDrawingContext createDrawingCtx();

	public abstract boolean drawAnimation(AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint paint);

	public abstract boolean drawAnimation(AnimationDrawingContext ctx, XulDC dc, RectF dst, Paint paint);

	public static abstract class AnimationDrawingContext {
		public abstract boolean updateAnimation(long timestamp);

		public abstract boolean isAnimationFinished();

		public abstract void reset();
	}
}
