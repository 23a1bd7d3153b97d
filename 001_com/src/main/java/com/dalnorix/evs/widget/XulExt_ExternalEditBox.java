/*
 * A single-line EditText that the XUL page places and styles: the constructor applies the item's
 * font colour and size, then its initial text, and the page later reads and writes the typed text
 * through getAttr and setAttr. Keys other than up, down and back pass into the EditText's own
 * dispatch. Styles are applied only at construction and when the page calls extSyncData.
 */
package com.dalnorix.evs.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulView;

/**
 * A native one-line text input placed where its XUL item is. Its "text" attr is the input.
 */
public class XulExt_ExternalEditBox extends EditText implements IXulExternalView {
	XulView _view;

	public XulExt_ExternalEditBox(Context context, XulView xulView) {
		super(context);
		_view = xulView;
		setSingleLine();
		// extSyncData reads _view, so it must run after the field is set above.
		extSyncData();
		String text = xulView.getAttrString("text");
		// An item with no text attr leaves the box empty.
		if (text != null) {
			setText(text);
		}
	}

	@Override
	public void extMoveTo(int left, int top, int width, int height) {
		// As in the frame layout, this needs the box attached under a FrameLayout so the params
		// exist and have that type.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.leftMargin = left;
		lp.topMargin = top;
		lp.width = width;
		lp.height = height;
		requestLayout();
	}

	/**
	 * Up, down and back stay with the XUL page, so focus can leave the box; other keys edit the
	 * text, and left/right pass on only at the ends of the text.
	 */
	@Override
	public boolean extOnKeyEvent(KeyEvent ev) {
		switch (ev.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_BACK:
			return false;
		}
		// The EditText's own answer is returned, so whether the page also handles the key depends
		// on whether the box used it.
		return dispatchKeyEvent(ev);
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
		setVisibility(View.GONE);
	}

	@Override
	public void extDestroy() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
			parent.removeView(this);
	}

	@Override
	public String getAttr(String attrName, String def_value) {
		// The live content is returned, so text typed by the user shows here, not the item's
		// original attr value.
		if ("text".equals(attrName))
			return getText().toString();
		return def_value;
	}

	@Override
	public boolean setAttr(String attrName, String attrVal) {
		if ("text".equals(attrName)) {
			setText(attrVal);
			return true;
		}
		return false;
	}

	@Override
	public void extSyncData() {
		// Font size from the page is in page units; times the page's x scale gives screen pixels,
		// e.g. size 24 at scale 0.75 becomes 18 px, set as COMPLEX_UNIT_PX so no density scaling
		// is added.
		double xScale = _view.getOwnerPage().getXScalar();
		XulStyle r = _view.getStyle("font-color");
		// A style the item lacks leaves the current colour or size unchanged.
		if (r != null) {
			setTextColor(((XulPropParser.xulParsedStyle_FontColor) r.getParsedValue()).val);
		}
		r = _view.getStyle("font-size");
		if (r != null) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(float) (((XulPropParser.xulParsedStyle_FontSize) r.getParsedValue()).val * xScale));
		}
	}
}
