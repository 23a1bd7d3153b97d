// Stand-in for the UI engine (container view), written from the app's callers.
package com.dalnorix.xul;

import com.dalnorix.xul.Utils.XulArrayList;

import java.util.ArrayList;

public class XulArea extends XulView {
	final ArrayList<XulView> _children = new ArrayList<XulView>();
	XulElement _template;
	ArrayList<XulDataNode> _instancedFor;
	final ArrayList<XulView> _templateViews = new ArrayList<XulView>();
	String _shownComponent;
	final ArrayList<XulView> _componentViews = new ArrayList<XulView>();
	final ArrayList<XulAction> _componentActions = new ArrayList<XulAction>();
	XulView _dynamicFocus;
	private int _currentPage;

	XulArea(XulRenderContext ctx) {
		super(ctx);
	}

	/**
	 * Visits the direct children in order; an iterator returning false stops the walk.
	 */
	public void eachView(XulViewIterator it) {
		ArrayList<XulView> children = new ArrayList<XulView>(_children);
		for (int i = 0; i < children.size(); i++) {
			if (!it.onXulView(i, children.get(i))) {
				break;
			}
		}
	}

	public void setDynamicFocus(XulView v) {
		_dynamicFocus = v;
	}

	@Override
	public XulArrayList<XulView> findItemsByClass(String cls) {
		XulArrayList<XulView> out = new XulArrayList<XulView>();
		for (XulView v : _ctx.walk(this)) {
			if (v != this && v.hasClass(cls)) {
				out.add(v);
			}
		}
		return out;
	}

	/**
	 * Massive areas: builds one template copy bound to node.
	 */
	public void massiveAdd(XulDataNode node) {
		for (XulView v : _ctx.addTemplateCopy(this, node)) {
			_ctx.attachSubtree(v);
		}
	}

	public void massiveClear() {
		for (XulView v : new ArrayList<XulView>(_templateViews)) {
			_ctx.removeView(v);
		}
		_templateViews.clear();
	}

	/**
	 * Massive areas: the template copies in order.
	 */
	public ArrayList<XulView> massiveItems() {
		return _templateViews;
	}

	/**
	 * Page sliders: the child shown.
	 */
	public int getCurrentPage() {
		return _currentPage;
	}

	public void setCurrentPage(int page) {
		_currentPage = page;
	}

	public static abstract class XulViewIterator {
		public boolean onXulView(int index, XulView item) {
			return true;
		}
	}
}
