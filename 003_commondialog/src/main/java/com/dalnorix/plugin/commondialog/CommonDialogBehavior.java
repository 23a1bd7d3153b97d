/*
 * Shows a one-message prompt dialog and reports how it closed. Once rendering is ready, it reads a
 * data node from its launch parameters, writes the node's "content" child into content_label and
 * keeps the btn_ok view. Enter or D-pad centre on btn_ok, a selection click on btn_cancel and the
 * back key each notify mDialogCustomEvent with a result code. Selection clicks and the btn_ok keys
 * also destroy the presenter.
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

/**
 * 通用的提示Dialog
 */
public class CommonDialogBehavior extends BaseDialogBehavior {
    public final static String PAGE_ID = "page_common_dialog";
    public final static String NAME = "com.dalnorix.plugin.commondialog.CommonDialogBehavior";
    public final static String XUL_LAYOUT_FILE = "file:///.assets/plugin/commondialog/xul_common_dialog.xml";
    /**
     * Codes passed to mDialogCustomEvent: positive for btn_ok by key, negative for a btn_cancel
     * click, cancel for the back key.
     */
    public final static int POSITIVE_BTN_CLICK = 100;
    public final static int NEGATIVE_BTN_CLICK = 101;
    public final static int CANCEL_KEY_CLICK = 102;
    private XulDataNode xulDataNode;
    private XulView btnExit;

    public CommonDialogBehavior(XulPresenter _presenter) {
        super(_presenter);
    }

    /**
     * Must run before the page is opened, so that the manager can build this behavior by NAME;
     * Plugin's constructor does this before adding the page.
     */
    public static final void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new CommonDialogBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return CommonDialogBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // Params are read only here; with no bundle or no xul_dialog_params entry, xulDataNode
        // stays null and parse returns "".
        Bundle bundle = xulGetBehaviorParams();
        if (bundle != null) {
            xulDataNode = bundle.getParcelable("xul_dialog_params");
        }
        String content = parse("content");

        XulView contentTxt = findViewById("content_label");
        fillData(contentTxt, content);

        // btnExit is null until rendering is ready, so key events before then go to the base
        // handler.
        btnExit = findViewById("btn_ok");
    }

    private void fillData(XulView view, String text) {
        if (view != null) {
            view.setAttr(XulPropNameCache.TagId.TEXT, text);
            view.resetRender();
        }
    }

    private String parse(String attrPath) {
        if (xulDataNode == null) return "";//通过数据动态解析数据
        String value = xulDataNode.getChildNodeValue(attrPath);

        return StringUtils.formatNullString(value);
    }

    @Override
    public boolean xulOnBackPressed() {
        if (mDialogCustomEvent != null) {
            mDialogCustomEvent.call(CANCEL_KEY_CLICK);
        }
        return super.xulOnBackPressed();
    }

    @Override
    public void xulDoAction(XulView host, String id, String type, String command, Object param) {
        super.xulDoAction(host, id, type, command, param);
        // Any selection button closes the dialog, but only btn_cancel reports a result first.
        if ("onSelectionButtonClick".equals(command)) {
            String btId = host.getId();
            if ("btn_cancel".equals(btId)) {//取消按钮的处理
                if (mDialogCustomEvent != null) {
                    mDialogCustomEvent.call(NEGATIVE_BTN_CLICK);
                }
            }
            _presenter.xulDestroy();
        }
    }

    /**
     * Set on an Enter or centre key down over btn_ok and cleared on the key up. A release confirms
     * only after a press seen here; an up whose press began on another view is consumed without
     * confirming.
     */
    private boolean onKeyDown = false;

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        boolean ret;
        XulView focus = getFocusView();
        if (focus != null && focus == btnExit &&
                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
                ) {
            if (event.getAction() == KeyEvent.ACTION_UP && onKeyDown) {
                onKeyDown = false;
                if (mDialogCustomEvent != null) {
                    mDialogCustomEvent.call(POSITIVE_BTN_CLICK);
                }
                _presenter.xulDestroy();
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                onKeyDown = true;
            }
            ret = true;
        } else {
            ret = super.xulOnDispatchKeyEvent(event);
        }
        return ret;
    }

    private XulView getFocusView() {
        return _xulRenderContext.getLayout().getFocus();
    }
}
