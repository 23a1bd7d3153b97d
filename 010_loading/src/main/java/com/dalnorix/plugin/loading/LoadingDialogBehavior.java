/*
 * Shows the loading dialog with a spinning indicator. register() hands XulBehaviorManager a
 * factory that builds one LoadingDialogBehavior per presenter under the name NAME. When rendering
 * is ready, the behavior finds the "loading_view" item and swaps its "rotate_ani_disabled" class
 * for "rotate_ani". It then re-renders that item so the rotation animation starts.
 */
package com.dalnorix.plugin.loading;

import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class LoadingDialogBehavior extends BaseDialogBehavior {
    public static final String TAG = "LoadingDialogBehavior";
    public static final String NAME = "com.dalnorix.plugin.loading.LoadingDialogBehavior";
    public static final String LAYOUT_FILE_PATH = "file:///.assets/plugin/loading/xul_loading_dialog.xml";
    public static final String LAYOUT_FILE_PATH_V = "file:///.assets/plugin/loading/xul_loading_dialog_v.xml";
    public static final String PAGE_ID = "page_loading_dialog";
    private XulView loadingView;

    public LoadingDialogBehavior(XulPresenter presenter) {
        super(presenter);
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();

        // The lookup runs after the base class has handled render readiness, so the render context
        // is in place when the item is fetched.
        loadingView = _xulRenderContext.findItemById("loading_view");
        loadingView.removeClass("rotate_ani_disabled");
        loadingView.addClass("rotate_ani");
        // Class changes alone do not redraw the item; resetting its render applies the new
        // animation class.
        loadingView.resetRender();
    }

    public static void register() {
        // The factory also reports the concrete class, so the manager can both create and identify
        // this behavior by NAME.
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new LoadingDialogBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return LoadingDialogBehavior.class;
            }
        });
    }

    @Override
    public void xulOnStop() {
        super.xulOnStop();
    }
}
