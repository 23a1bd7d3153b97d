/*
 * Shows an error dialog whose label text comes from a data node passed in the behavior parameters,
 * and reports the user's choice through mDialogCustomEvent. Once rendering is ready, it reads the
 * node, writes its "content" child into content_label and remembers the btn_ok view. Key dispatch
 * watches a press-and-release pair of DPAD_CENTER or ENTER while btn_ok has focus. A down sets a
 * flag, and the following up sends the positive code and destroys the presenter. Back sends the
 * cancel code before default handling.
 */
package com.dalnorix.plugin.error;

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

/**
 * 通用的错误弹出框,内容由传入参数 xul_dialog_params 中的 content 节点决定
 *
 * 回调 确认按钮: 100/返回键: 101
 */
public class CommonErrorDialogBehavior extends BaseDialogBehavior {
	public final static String NAME = "com.dalnorix.plugin.error.CommonErrorDialogBehavior";	// 行为名称，
	public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/error/xul_error_dialog.xml";
	public static final String PAGE_ID = "page_error_dialog";
	public static final int POSITIVE_BTN_CLICK = 100;
	public static final int CANCEL_KEY_CLICK = 101;	//点击返回键

	private XulDataNode xulDataNode;
	private XulView btnExit;
	/**
	 * Set by a confirm-key down on btn_ok, so an up with no matching down on the button does not
	 * confirm.
	 */
	private boolean onKeyDown;

	public CommonErrorDialogBehavior(XulPresenter presenter) {
		super(presenter);
	}

	public static final void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new CommonErrorDialogBehavior(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return CommonErrorDialogBehavior.class;
			}
		});
	}

	@Override
	public void xulOnRenderIsReady() {
		super.xulOnRenderIsReady();

		Bundle bundle = xulGetBehaviorParams();
		if (bundle != null) {
			// If there are no params, xulDataNode stays null, and parse then yields "" so the
			// label shows empty text.
			xulDataNode = bundle.getParcelable("xul_dialog_params");
		}

		String content = parse("content");

		XulView contentLabel = findViewById("content_label");
		fillData(contentLabel, content);

		// Focus is compared to this view by identity, so confirm handling only works after this
		// lookup has run.
		btnExit = findViewById("btn_ok");
	}

	/**
	 * 填充数据
	 */
	private void fillData(XulView label, String text) {
		if (label != null) {
			label.setAttr(XulPropNameCache.TagId.TEXT, text);
			label.resetRender();
		}
	}

	private String parse(String name) {
		if (xulDataNode == null) {
			return "";
		}

		String value = xulDataNode.getChildNodeValue(name);

		return StringUtils.formatNullString(value);
	}

	@Override
	public boolean xulOnBackPressed() {
		if (mDialogCustomEvent != null) {
			// The cancel code is sent before the base class handles back.
			mDialogCustomEvent.call(CANCEL_KEY_CLICK);
		}
		return super.xulOnBackPressed();
	}

	@Override
	public boolean xulOnDispatchKeyEvent(KeyEvent event) {
		XulView view = getFocusView();

		if (view != null && view == btnExit) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
					event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP && onKeyDown) {
					if (mDialogCustomEvent != null) {
						mDialogCustomEvent.call(POSITIVE_BTN_CLICK);
					}
					// The flag is cleared so the next confirm needs a fresh down.
					onKeyDown = false;
					_presenter.xulDestroy();
					return true;

				} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
					onKeyDown = true;
				}
			}
		}
		// Other keys, the down on btn_ok and any lone up all reach the default handling.
		return super.xulOnDispatchKeyEvent(event);
	}

	private XulView getFocusView() {
		return _xulRenderContext.getLayout().getFocus();
	}
}
