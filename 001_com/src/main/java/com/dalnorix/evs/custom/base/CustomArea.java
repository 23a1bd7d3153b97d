/*
 * Base for custom views that hold children: createChild asks the render context for a creator and
 * builds a child area or item under this view's own XulView, which must therefore be a XulArea.
 */
package com.dalnorix.evs.custom.base;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

public abstract class CustomArea extends CustomView {
	protected XulView createChild(XulRenderContext cxt, String viewType, String render) {
		XulRenderContext.XulCreator xulCreator = cxt.newXulCreator();
		XulView child = null;
		try {
			if ("area".equals(viewType)) {
				child = xulCreator.createChildArea((XulArea) xulView, render);
			}
			// Any viewType other than "area" or "item" leaves child null; finish() still runs in
			// the finally block if creation throws.
			if ("item".equals(viewType)) {
				child = xulCreator.createChildItem((XulArea) xulView, render);
			}
		} finally {
			xulCreator.finish();
		}
		return child;
	}

	public void onChildAdd(XulRenderContext cxt, XulView view) {

	}
}
