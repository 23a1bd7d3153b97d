// Stand-in for the UI engine (list area filled item by item from code), written from the app's callers.
package com.dalnorix.xul.Wrapper;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

public class XulMassiveAreaWrapper {
	private final XulArea _area;

	private XulMassiveAreaWrapper(XulArea area) {
		_area = area;
	}

	/**
	 * Null unless the view is an area of type "massive".
	 */
	public static XulMassiveAreaWrapper fromXulView(XulView view) {
		if (view instanceof XulArea && "massive".equals(view.getType())) {
			return new XulMassiveAreaWrapper((XulArea) view);
		}
		return null;
	}

	/**
	 * Builds one copy of the area's template bound to node.
	 */
	public void addItem(XulDataNode node) {
		_area.massiveAdd(node);
	}

	public void clear() {
		_area.massiveClear();
	}

	public int itemNum() {
		return _area.massiveItems().size();
	}

	public int getItemIdx(XulView view) {
		for (XulView v = view; v != null; v = v.getParentView()) {
			int idx = _area.massiveItems().indexOf(v);
			if (idx >= 0) {
				return idx;
			}
		}
		return -1;
	}

	public XulView getItemView(int idx) {
		return idx >= 0 && idx < itemNum() ? _area.massiveItems().get(idx) : null;
	}

	public void syncContentView() {
		_area.resetRender();
	}
}
