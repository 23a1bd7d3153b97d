/*
 * Drives a purchase prompt: once rendering is ready it fills the tip line with localized text, and
 * it closes the dialog on exit, cancel or back. Each close path reports its own code to the custom
 * event callback, if one is set, before destroying the presenter. Other actions go to the base
 * dialog behavior. register() maps NAME to a factory that builds one behavior per presenter.
 */
package com.dalnorix.plugin.purchasedialog;

import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class PurchaseDialog extends BaseDialogBehavior {
	@Override
	public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
		if (command.equals("okClick")) {
			if ("btn_exit".equals(view.getId())) {
				if (mDialogCustomEvent != null) {
					// Codes tell listeners the outcome: 100 for exit, 101 for cancel, 102 for
					// back.
					mDialogCustomEvent.call(100);
				}
				_presenter.xulDestroy();
				return;
			} else if ("btn_cancel".equals(view.getId())) {
				if (mDialogCustomEvent != null) {
					mDialogCustomEvent.call(101);
				}
				_presenter.xulDestroy();
				return;
			}
		}
		// Reached for any command other than okClick on these two buttons.
		super.xulDoAction(view, action, type, command, userdata);
	}

	@Override
	public boolean xulOnBackPressed() {
		if (mDialogCustomEvent != null) {
			mDialogCustomEvent.call(102);
		}
		_presenter.xulDestroy();
		// The base handler still runs after the presenter is destroyed.
		return super.xulOnBackPressed();
	}

	@Override
	public void xulOnRenderIsReady() {
		// Expects the layout to define a view with id line.
		XulView xulView = findViewById("line");
		xulView.setAttr(XulPropNameCache.TagId.TEXT, LanguageHelper.getText("purchase_tip"));
		// Re-renders so the new text appears after the attribute change.
		xulView.resetRender();
	}

	public PurchaseDialog(XulPresenter presenter) {
		super(presenter);
	}

	public static final String NAME = "com.dalnorix.plugin.purchasedialog.PurchaseDialog";
	public static final String PAGE_ID = "page_purchase_dialog";
	public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/purchasedialog/xul_purchase_dialog.xml";

	public static final void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new PurchaseDialog(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return PurchaseDialog.class;
			}
		});
	}
}
