// Stand-in for the UI engine (scrollable area; nothing is drawn, so nothing scrolls), written from the app's callers.
package com.dalnorix.xul.Wrapper;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulView;

public class XulSliderAreaWrapper {
	private int _pos;

	private XulSliderAreaWrapper() {
	}

	/**
	 * A wrapper for any area, null for anything else.
	 */
	public static XulSliderAreaWrapper fromXulView(XulView view) {
		return view instanceof XulArea ? new XulSliderAreaWrapper() : null;
	}

	public void activateScrollBar() {
	}

	/**
	 * Content always fits: nothing is laid out.
	 */
	public int getScrollRange() {
		return 0;
	}

	public void scrollTo(int pos) {
		_pos = pos;
	}

	public void scrollTo(int pos, boolean animate) {
		_pos = pos;
	}
}
