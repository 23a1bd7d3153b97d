// Stand-in for the UI engine (root view of a page, holds the focus), written from the app's callers.
package com.dalnorix.xul;

import android.graphics.RectF;

public class XulLayout extends XulArea {
	XulLayout(XulRenderContext ctx) {
		super(ctx);
	}

	public XulView getFocus() {
		return _ctx.getFocus();
	}

	/**
	 * The page's rectangle on screen, in pixels.
	 */
	public RectF getFocusRc() {
		XulPage page = _ctx.getPage();
		int x = page.getX() >= XulPage.UNSET ? 0 : page.getX();
		int y = page.getY() >= XulPage.UNSET ? 0 : page.getY();
		int w = page.getWidth() >= XulPage.UNSET ? page.getPageWidth() - x : page.getWidth();
		int h = page.getHeight() >= XulPage.UNSET ? page.getPageHeight() - y : page.getHeight();
		float xs = page.getXScalar();
		float ys = page.getYScalar();
		return new RectF(x * xs, y * ys, (x + w) * xs, (y + h) * ys);
	}

	public boolean requestFocus(XulView v) {
		return _ctx.requestFocus(v);
	}
}
