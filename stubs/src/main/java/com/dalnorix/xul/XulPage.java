// Stand-in for the UI engine (a loaded page instance), written from the app's callers.
package com.dalnorix.xul;

public class XulPage {
	/**
	 * What getX/getY/getWidth/getHeight return when the page does not set them.
	 */
	static final int UNSET = Integer.MAX_VALUE;
	private final XulRenderContext _ctx;

	XulPage(XulRenderContext ctx) {
		_ctx = ctx;
	}

	private int pageAttr(String name) {
		String v = _ctx.getLayout() == null ? null : _ctx.getLayout().getAttrString(name);
		return XulUtils.tryParseInt(v, UNSET);
	}

	public int getX() {
		return pageAttr("x");
	}

	public int getY() {
		return pageAttr("y");
	}

	public int getWidth() {
		return pageAttr("width");
	}

	public int getHeight() {
		return pageAttr("height");
	}

	public int getPageWidth() {
		return XulManager.getPageWidth();
	}

	public int getPageHeight() {
		return XulManager.getPageHeight();
	}

	public float getXScalar() {
		return XulManager.getGlobalXScalar();
	}

	public float getYScalar() {
		return XulManager.getGlobalYScalar();
	}

	public static boolean invokeAction(XulView view, String action, Object extra) {
		return view != null && view._ctx.fireAction(view, action);
	}

	public static boolean invokeActionNoPopup(XulView view, String action) {
		return view != null && view._ctx.fireAction(view, action);
	}

	/**
	 * No view states are ever saved, so there is nothing to restore.
	 */
	public void popStates() {
	}

	public void rebindView(XulArea area, Object actionCallback) {
		_ctx.rebind(area);
	}
}
