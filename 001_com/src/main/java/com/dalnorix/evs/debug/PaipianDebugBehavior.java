/*
 * Sets up a debug page behavior. register() installs a factory that builds one behavior per
 * presenter, and it ties the keys array to a callback that opens PAGE_ID. Each behavior it builds
 * then opens the page named by an item's action attribute whenever an on_item_clicked command
 * arrives.
 */
package com.dalnorix.evs.debug;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class PaipianDebugBehavior extends XulUiBehavior {
    public final static String NAME = "com.dalnorix.evs.debug.PaipianDebugBehavior";
    public final static String PAGE_ID = "page_paipian_debug";
    public final static String XUL_LAYOUT_FILE = "debug/xul_debug_page.xml";

    /**
     * Passed to BaseBehavior.registerKeys in register(), along with the callback that opens the
     * debug page.
     */
    private static char[] keys = new char[]{'F', 'F', 'F', 'F', 'F', 'F', 'F', 'F', 'F', 'F',};

    /**
     * Each call repeats both registrations. The factory maps NAME to this class and creates a new
     * instance for every presenter it receives.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(PaipianDebugBehavior.NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new PaipianDebugBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return PaipianDebugBehavior.class;
            }
        });

        BaseBehavior.registerKeys(keys, new Runnable() {
            @Override
            public void run() {
                UiManager.openUiPage(PaipianDebugBehavior.PAGE_ID);
            }
        });
    }

    public PaipianDebugBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    @Override
    public void xulDoAction(XulView view, String actionInfo, String type, String command, Object userdata) {
        // The superclass handles the action first. The view's action attribute is then used as the
        // page id, so an item with action=page_x opens page_x.
        super.xulDoAction(view, actionInfo, type, command, userdata);

        if ("on_item_clicked".equals(command)) {
            String action = view.getAttrString("action");
            UiManager.openUiPage(action);
        }
    }
}
