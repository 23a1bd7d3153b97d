// Stand-in for the UI engine (plays an animated image for one view), written from the app's callers.
package com.dalnorix.xul.Render.Drawer;

import android.graphics.Paint;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulAnimationDrawable;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

public class XulAnimationDrawer {
	private final XulAnimationDrawable _animation;
	private XulAnimationDrawable.AnimationDrawingContext _animCtx;

	private XulAnimationDrawer(XulAnimationDrawable animation) {
		_animation = animation;
	}

	public static XulAnimationDrawer create(XulAnimationDrawable d, XulView view, XulRenderContext ctx) {
		return new XulAnimationDrawer(d);
	}

	public boolean draw(XulDC dc, XulDrawable target, RectF dst, Paint p) {
		if (_animCtx == null) {
			_animCtx = _animation.createDrawingCtx();
		}
		_animCtx.updateAnimation(XulUtils.timestamp());
		return _animation.drawAnimation(_animCtx, dc, dst, p);
	}
}
