/*
 * Hosts native Android children in a FrameLayout that the XUL page moves, shows, hides, focuses
 * and removes through the IXulExternalView calls; it takes no keys and holds no attributes.
 */
package com.dalnorix.evs.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulView;

/**
 * A native FrameLayout placed where its XUL item is, for native children such as a video view.
 * Keys stay with the XUL page.
 */
public class XulExt_ExternalAndroidFrameLayout extends FrameLayout implements IXulExternalView {
	XulView _view;

	public XulExt_ExternalAndroidFrameLayout(Context context, XulView xulView) {
		super(context);
		_view = xulView;
	}

	@Override
	public void extMoveTo(int left, int top, int width, int height) {
		// The cast assumes the view is already attached under a FrameLayout, so its layout params
		// exist and are of that type; the margins place it at left and top inside that parent.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.leftMargin = left;
		lp.topMargin = top;
		lp.width = width;
		lp.height = height;
		requestLayout();
	}

	@Override
	public boolean extOnKeyEvent(KeyEvent ev) {
		return false;
	}

	@Override
	public void extOnFocus() {
		requestFocus();
	}

	@Override
	public void extOnBlur() {
		clearFocus();
	}

	@Override
	public void extShow() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void extHide() {
		// GONE rather than INVISIBLE, so the hidden view takes no room in its parent's layout.
		setVisibility(View.GONE);
	}

	@Override
	public void extDestroy() {
		// With no parent there is nothing to detach, so a second destroy does nothing.
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
			parent.removeView(this);
	}

	@Override
	public String getAttr(String attrName, String def_value) {
		// No attributes are kept: every read returns the caller's default and every write reports
		// false.
		return def_value;
	}

	@Override
	public boolean setAttr(String attrName, String attrVal) {
		return false;
	}

	@Override
	public void extSyncData() {
	}
}
