/*
 * Provides the behavior for the loading dialog page. register() files a factory under NAME so the
 * behavior manager can build an instance for a given presenter. When rendering is ready, the
 * behavior finds the "loading_view" item, replaces its "rotate_ani_disabled" class with
 * "rotate_ani", and re-renders it so the rotation starts.
 */
package com.dalnorix.plugin.loading;

import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class LoadingDialogBehavior extends BaseDialogBehavior {

    /**
     * 组件名称
     */
    public static final String NAME = "com.dalnorix.plugin.loading.LoadingDialogBehavior";
    /**
     * 日志TAG标识
     */
    public static final String TAG = "LoadingDialogBehavior";
    /**
     * xml布局文件路径
     */
    public static final String LAYOUT_FILE_PATH = "file:///.assets/plugin/loading/xul_loading_dialog.xml";
    /**
     * 对应的页面ID
     */
    public static final String PAGE_ID = "page_loading_dialog";
    /**
     * XUL Render View
     */
    private XulView loadingView;

    public LoadingDialogBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * 注册xul行为工厂
     */
    public static void register() {
        // Each createBehavior call returns a new instance bound to the presenter passed in, and
        // getBehaviorClass reports the concrete class.
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new LoadingDialogBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return LoadingDialogBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // The layout must contain an item with id "loading_view", because the result is
        // dereferenced straight away below.
        loadingView = _xulRenderContext.findItemById("loading_view");
        // The disabled class is removed before the active one is added, and resetRender then
        // redraws the view with the new classes.
        loadingView.removeClass("rotate_ani_disabled");
        loadingView.addClass("rotate_ani");
        loadingView.resetRender();
    }

    @Override
    public void xulOnStop() {
        super.xulOnStop();
    }
}
