// Stand-in for the UI engine (base render of a view; nothing is drawn), written from the app's callers.
package com.dalnorix.xul.Render;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Render.Drawer.IXulAnimation;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;

import java.util.ArrayList;

public class XulViewRender {
	/**
	 * Focus mode the app's display renders return to say "not focusable".
	 */
	public static final int FOCUS_MODE_NOFOCUS = 4;

	protected XulRenderContext _ctx;
	protected XulView _view;
	protected Rect _padding = new Rect();
	protected int _screenX;
	protected int _screenY;
	protected float _scalarX;
	private boolean _dataChanged = true;
	private boolean _layoutChanged = true;
	private final ArrayList<IXulAnimation> _animations = new ArrayList<IXulAnimation>();

	public XulViewRender(XulRenderContext ctx, XulView view) {
		_ctx = ctx;
		_view = view;
		_scalarX = ctx.getXScalar();
	}

	public void draw(XulDC dc, Rect clip, int xBase, int yBase) {
	}

	public void drawBackground(XulDC dc, Rect clip, int xBase, int yBase) {
	}

	public void drawBorder(XulDC dc, Rect clip, int xBase, int yBase) {
	}

	public void syncData() {
	}

	/**
	 * Marks data and layout changed, lets the render re-read its view, then clears the marks.
	 */
	public final void xulSyncNow() {
		_dataChanged = true;
		_layoutChanged = true;
		syncData();
		_dataChanged = false;
		_layoutChanged = false;
	}

	/**
	 * The engine's layout pass: a layout asked for with setUpdateLayout() counts as done (nothing is laid out).
	 */
	public final void xulLayoutNow() {
		_layoutChanged = false;
	}

	public void destroy() {
		_animations.clear();
	}

	public boolean onKeyEvent(KeyEvent ev) {
		return false;
	}

	public int getDefaultFocusMode() {
		return 0;
	}

	public XulWorker.DrawableItem collectPendingImageItem() {
		return null;
	}

	public void setBindingData(XulDataNode data) {
	}

	public RectF getAnimRect() {
		float xs = _ctx.getXScalar();
		float ys = _ctx.getYScalar();
		float x = XulUtils.tryParseInt(_view.getAttrString("x")) * xs;
		float y = XulUtils.tryParseInt(_view.getAttrString("y")) * ys;
		return new RectF(x, y, x + _view.getWidth() * xs, y + _view.getHeight() * ys);
	}

	public Rect getPadding() {
		return _padding;
	}

	public RectF getFocusRect() {
		RectF rc = getAnimRect();
		rc.offset(_screenX, _screenY);
		return rc;
	}

	public XulRenderContext getRenderContext() {
		return _ctx;
	}

	public float getXScalar() {
		return _ctx.getXScalar();
	}

	public void markDirtyView() {
		_ctx.markDirty();
	}

	public void setUpdateLayout() {
		_layoutChanged = true;
		_ctx.markDirty();
	}

	public boolean _isDataChanged() {
		return _dataChanged;
	}

	public boolean _isLayoutChanged() {
		return _layoutChanged;
	}

	public boolean _isInvisible() {
		return !_view.isVisible();
	}

	public void addAnimation(IXulAnimation anim) {
		_animations.add(anim);
	}

	public long animationTimestamp() {
		return XulUtils.timestamp();
	}

	public void onAnimationFinished(boolean finished) {
	}
}
