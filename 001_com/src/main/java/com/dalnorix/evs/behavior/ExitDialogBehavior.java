/*
 * Backs the exit confirmation dialog, which offers a cancel button, an exit button and a
 * boot-start switch. When rendering is ready, the switch's "button_track_disabled" class is set
 * from BootStartHelper. Afterwards that class is the switch's state: each toggle flips the class
 * and writes the new value back. The exit button is handled at key level and closes the dialog
 * before shutting down the app after a delay.
 */
package com.dalnorix.evs.behavior;

import android.view.KeyEvent;

import com.dalnorix.evs.App;
import com.dalnorix.evs.BootStartHelper;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class ExitDialogBehavior extends BaseDialogBehavior {
    public static final String NAME = "com.dalnorix.evs.behavior.ExitDialogBehavior";
    public static final String XUL_LAYOUT_FILE = "file:///.assets/xul_layouts/xul_exit_page.xml";
    public static final String XUL_LAYOUT_FILE_V = "file:///.assets/xul_layouts/xul_exit_page_v.xml";
    public static final String PAGE_ID = "page_exit";
    /**
     * Kept so the key handler can compare it with the focused view by identity.
     */
    private XulView btnExit;
    private XulView switchBar;

    public ExitDialogBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static final void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new ExitDialogBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ExitDialogBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        btnExit = findViewById("btn_exit");

        switchBar = findViewById("switch_bar");
        // The class marks the switch as off, so it is removed when boot start is enabled.
        if (BootStartHelper.isBootStartApp()) {
            switchBar.removeClass("button_track_disabled");
        } else {
            switchBar.addClass("button_track_disabled");
        }
        // Re-renders the switch so the class change shows on screen.
        switchBar.resetRender();
    }

    @Override
    public void xulDoAction(XulView source, String attrName, String attrValue, String extInfo, Object userData) {
        super.xulDoAction(source, attrName, attrValue, extInfo, userData);
        if ("btnClicked".equals(extInfo) && "btn_cancel".equals(source.getId())) {
            finish();
        } else if ("switch_boot_start".equals(extInfo)) {
            // The current state is read from the view's class, not from BootStartHelper. A toggle
            // with the class present enables boot start and removes the class; otherwise it
            // disables boot start and adds the class.
            if (switchBar.hasClass("button_track_disabled")) {
                switchBar.removeClass("button_track_disabled");
                BootStartHelper.enableBootStartApp(true);
            } else {
                switchBar.addClass("button_track_disabled");
                BootStartHelper.enableBootStartApp(false);
            }
            switchBar.resetRender();
        }
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        XulView xulView = getFocusView();
        boolean ok = true;
        // Exit fires only on the key-up of center or enter while the exit button has focus. That
        // key-down and every other key go to the base handler, and the exit path always returns
        // true to consume the event.
        if (xulView != null && xulView == btnExit
                && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_UP) {
            onExit();
        } else {
            ok = super.xulOnDispatchKeyEvent(event);
        }
        return ok;
    }

    private XulView getFocusView() {
        // Reads the focused view from the render context's layout; it may be null when nothing has
        // focus, which the caller checks.
        return _xulRenderContext.getLayout().getFocus();
    }

    @Override
    public boolean xulOnBackPressed() {
        // Back closes the dialog the same way cancel does, then lets the base class finish
        // handling the key.
        finish();
        return super.xulOnBackPressed();
    }

    private void onExit() {
        finish();
        // Finishing all pages and exiting run on the main looper 200 ms after this dialog is
        // destroyed.
        App.getAppInstance().postDelayToMainLooper(new Runnable() {
            @Override
            public void run() {
                UiManager.finishAllPage();
                SystemUtil.exit();
            }
        }, 200);
    }

    private void finish() {
        _presenter.xulDestroy();
    }
}
