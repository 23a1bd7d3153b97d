// Stand-in for the UI engine (area showing its children one page at a time), written from the app's callers.
package com.dalnorix.xul.Wrapper;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulView;

import java.util.ArrayList;

public class XulPageSliderAreaWrapper {
	private final XulArea _area;

	private XulPageSliderAreaWrapper(XulArea area) {
		_area = area;
	}

	/**
	 * A wrapper for any area, null for anything else.
	 */
	public static XulPageSliderAreaWrapper fromXulView(XulView view) {
		return view instanceof XulArea ? new XulPageSliderAreaWrapper((XulArea) view) : null;
	}

	public int getCurrentPage() {
		return _area.getCurrentPage();
	}

	public int getPageCount() {
		final ArrayList<XulView> pages = new ArrayList<XulView>();
		_area.eachView(new XulArea.XulViewIterator() {
			@Override
			public boolean onXulView(int index, XulView item) {
				pages.add(item);
				return true;
			}
		});
		return pages.size();
	}

	/**
	 * Next page; false on the last one.
	 */
	public boolean slideRight() {
		if (getCurrentPage() + 1 >= getPageCount()) {
			return false;
		}
		_area.setCurrentPage(getCurrentPage() + 1);
		return true;
	}
}
