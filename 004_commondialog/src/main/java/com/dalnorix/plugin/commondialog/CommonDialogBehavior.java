/*
 * Shows a dialog whose content label text comes from a data node passed in the behaviour params,
 * and reports the user's choice as an integer code through mDialogCustomEvent. register() puts a
 * factory for this class into XulBehaviorManager under NAME. Once rendering is ready,
 * xulOnRenderIsReady reads the params, fills content_label and captures btn_ok; until then btnExit
 * is null, so key events go straight to the base class. Key confirm on btn_ok and any
 * onSelectionButtonClick destroy the presenter, while back only reports CANCEL_KEY_CLICK and
 * leaves the rest to the base class.
 */
package com.dalnorix.plugin.commondialog;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class CommonDialogBehavior extends BaseDialogBehavior {
	public static final String PAGE_ID = "page_common_dialog";
	public static final String NAME = "com.dalnorix.plugin.commondialog.CommonDialogBehavior";
	public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/commondialog/xul_common_dialog.xml";
	public static final String XUL_LAYOUT_FILE_V = "file:///.assets/plugin/commondialog/xul_common_dialog_v.xml";

	/**
	 * Codes passed to mDialogCustomEvent.call for a key confirm on btn_ok, a click on btn_cancel,
	 * and the back key.
	 */
	public static final int POSITIVE_BTN_CLICK = 100;
	public static final int NEGATIVE_BTN_CLICK = 101;
	public static final int CANCEL_KEY_CLICK = 102;

	private XulView btnExit;

	/**
	 * Set by a DOWN of centre or enter while btn_ok has focus; only an UP that finds it set
	 * confirms, so a lone UP is swallowed without effect.
	 */
	private boolean onKeyDown = false;

	/**
	 * Stays null when no params bundle was given, and parse then yields empty strings.
	 */
	private XulDataNode xulDataNode;

	public static final void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new CommonDialogBehavior(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return CommonDialogBehavior.class;
			}
		});
	}

	public CommonDialogBehavior(XulPresenter presenter) {
		super(presenter);
	}

	@Override
	public void xulOnRenderIsReady() {
		super.xulOnRenderIsReady();
		Bundle bundle = xulGetBehaviorParams();
		if (bundle != null) {
			xulDataNode = bundle.getParcelable("xul_dialog_params");
		}
		String content = parse("content");
		XulView contentLabel = findViewById("content_label");
		fillData(contentLabel, content);
		btnExit = findViewById("btn_ok");
	}

	/**
	 * Does nothing when the layout has no view with the requested id.
	 */
	private void fillData(XulView view, String info) {
		if (view != null) {
			view.setAttr(XulPropNameCache.TagId.TEXT, info);
			view.resetRender();
		}
	}

	/**
	 * Returns the named child value of the params node, or an empty string when there is no node.
	 */
	private String parse(String key) {
		String value = "";
		if (xulDataNode != null) {
			value = StringUtils.formatNullString(xulDataNode.getChildNodeValue(key));
		}
		return value;
	}

	@Override
	public boolean xulOnBackPressed() {
		// The cancel code is sent before the base class handles back, whatever it then returns.
		if (mDialogCustomEvent != null) {
			mDialogCustomEvent.call(CANCEL_KEY_CLICK);
		}

		return super.xulOnBackPressed();
	}

	@Override
	public void xulDoAction(XulView source, String event, String type, String command, Object userdata) {
		super.xulDoAction(source, event, type, command, userdata);
		// Every button raising this command closes the dialog; only btn_cancel reports
		// NEGATIVE_BTN_CLICK first.
		if ("onSelectionButtonClick".equals(command)) {
			String id = source.getId();
			if ("btn_cancel".equals(id) &&
					mDialogCustomEvent != null) {
				mDialogCustomEvent.call(NEGATIVE_BTN_CLICK);
			}
			_presenter.xulDestroy();
		}
	}

	@Override
	public boolean xulOnDispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		XulView focusView = getFocusView();
		// Centre and enter on btn_ok are consumed here, DOWN and UP alike, and never reach the
		// base class; other keys and other focus targets fall through.
		if (focusView != null && focusView == btnExit) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
					event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP && onKeyDown) {
					onKeyDown = false;
					if (mDialogCustomEvent != null) {
						mDialogCustomEvent.call(POSITIVE_BTN_CLICK);
					}
					_presenter.xulDestroy();
				} else if (event.getAction() == KeyEvent.ACTION_DOWN){
					onKeyDown = true;
				}
				return ret;
			}
		}
		ret = super.xulOnDispatchKeyEvent(event);
		return ret;
	}

	private XulView getFocusView() {
		return _xulRenderContext.getLayout().getFocus();
	}
}
