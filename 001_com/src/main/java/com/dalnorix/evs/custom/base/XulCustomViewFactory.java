/*
 * Keeps a static registry from "viewType.render" keys to factories and uses it to build custom
 * views from layout nodes. createView takes the node name as the view type and its name attribute
 * as the render key. It creates the matching CustomView, has the parent make the underlying
 * XulView, then binds and builds it before notifying the parent.
 */
package com.dalnorix.evs.custom.base;

import android.text.TextUtils;

import com.dalnorix.evs.custom.widgets.AbsoluteLayoutView;
import com.dalnorix.xul.Utils.XulCachedHashMap;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

public class XulCustomViewFactory {

	private static XulCachedHashMap<String, ICustomViewFactory> _builderMap = new XulCachedHashMap<String, ICustomViewFactory>();

	public static void registerBuilder(String viewType, String render, ICustomViewFactory v) {

		String key = getKey(viewType, render);
		_builderMap.put(key, v);
	}

	private static CustomView getCustomView(String viewType, String render) {
		// An empty render looks up "viewType.*"; a render with no entry falls back to that same
		// wildcard, so "item.foo" misses and then "item.*" is tried.
		String key = getKey(viewType, TextUtils.isEmpty(render) ? "*" : render);
		ICustomViewFactory builder = _builderMap.get(key);
		if (builder == null) {
			key = getKey(viewType, "*");
			builder = _builderMap.get(key);
		}
		return builder == null ? null : builder.createView();
	}


	public static CustomView createView(XulRenderContext xulRenderContext, CustomArea parent, XulDataNode xulDataNode) {
		String render = xulDataNode.getAttributeValue("name");
		String viewType = xulDataNode.getName();

		CustomView cv = null;
		// Each failed step breaks out of the do/while(false) with cv null, so the caller gets null
		// for a non-area/item node, an unregistered type, or failed child creation.
		do {
			if (!"area".equals(viewType) && !"item".equals(viewType)) {
				break;
			}

			cv = getCustomView(viewType, render);
			if (cv == null) {
				break;
			}

			XulView xulView = parent.createChild(xulRenderContext, viewType, cv.getRender());
			if (xulView == null) {
				cv = null;
				break;
			}

			cv.bindXulView(xulView);
			cv.buildView(xulRenderContext, xulDataNode);

			parent.onChildAdd(xulRenderContext, xulView);

		} while (false);

		return cv;
	}

	private static String getKey(String viewType, String render) {
		return viewType + "." + render;
	}

	/**
	 * The root wraps an existing area directly: it is not made through createChild and buildView
	 * is never run on it.
	 */
	static CustomArea createCustomUiRoot(XulArea root) {
		AbsoluteLayoutView absoluteLayoutView = new AbsoluteLayoutView();
		absoluteLayoutView.bindXulView(root);
		return absoluteLayoutView;
	}


	public static abstract class ICustomViewFactory {
		protected abstract CustomView createView();
	}
}
