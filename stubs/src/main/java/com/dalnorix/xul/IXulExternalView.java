// Stand-in for the UI engine (native view hosted in a page), written from the app's callers.
package com.dalnorix.xul;

import android.view.KeyEvent;

public interface IXulExternalView {
	void extMoveTo(int left, int top, int width, int height);

	boolean extOnKeyEvent(KeyEvent ev);

	void extOnFocus();

	void extOnBlur();

	void extShow();

	void extHide();

	void extDestroy();

	void extSyncData();

	String getAttr(String name, String def);

	boolean setAttr(String name, String value);
}
