/*
 * Drives the upgrade dialog page: the framework creates it through the registered factory, and
 * once rendering is ready it passes the dialog parameters node to its presenter. The presenter
 * then calls back into the view to switch between states: plain info, forced update, downloading,
 * download error and finished. The main button carries a "state" attribute (upgrade, cancel or
 * retry) that the setters rewrite and xulDoAction reads to decide whether to start, stop or retry
 * the download. Up/down keys scroll the description area once it has been wrapped, and back is
 * swallowed while the dialog is non-cancelable.
 */
package com.dalnorix.plugin.upgrade;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataService;

public class UpgradeDialog extends BaseDialogBehavior implements UpgradeContract.View {


    public static final String TAG = UpgradeDialog.class.getSimpleName();
    public static final String PAGE_ID = "page_upgrade_dialog";
    public static final String NAME = "com.dalnorix.plugin.upgrade.UpgradeDialog";
    // xul文件的路径，对应模板文件路径
    public static final String LAYOUT_FILE_PATH = "file:///.assets/plugin/upgrade/xul_upgrade.xml";
    public static final String LAYOUT_FILE_PATH_V = "file:///.assets/plugin/upgrade/xul_upgrade_v.xml";
    /**
     * Cleared only by setForceUpdate; while false the back key is consumed so the dialog cannot be
     * closed.
     */
    private boolean mCancelable = true;

    private UpgradeContract.Presenter mPresenter;

    public UpgradeDialog(XulPresenter presenter) {
        super(presenter);
        mPresenter = new UpgradePresenter(this);
    }

    /**
     * 注册到 XulBehaviorManager 方便框架加载
     */
    public static void register() {
        // Maps the behavior name used by the page registration to a factory, so the framework
        // builds a fresh dialog, and with it a fresh presenter, per page instance.
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new UpgradeDialog(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return UpgradeDialog.class;
            }
        });
    }

    @Override
    public void refreshUpgradeInfo(XulDataNode data) {
        // Pushes the whole upgrade node into the "upgrade_info" binding so the layout fills in its
        // text from it.
        _xulRenderContext.refreshBinding("upgrade_info", data);
    }

    /**
     * Pixels moved per up/down key press in the description area.
     */
    private static final int scrollOffset = 30;

    private void hideViewById(String id) {
        XulView view = findViewById(id);
        // Visibility is driven by the "hide" class; resetRender is needed for the class change to
        // show on screen.
        view.addClass("hide");
        view.resetRender();
    }

    private void removeHideById(String id) {
        XulView view = findViewById(id);
        view.removeClass("hide");
        view.resetRender();
    }

    @Override
    public void setForceUpdate() {
        // Forced mode hides the cancel button and moves the main button to x 110 with the confirm
        // label, leaving it as the only way out.
        hideViewById("cancel_upgrade_btn");
        removeHideById("item_upgrade_btn");
        mCancelable = false;

        XulView immediatelyView = findViewById("item_upgrade_btn");
        immediatelyView.setAttr("x", "110");
        immediatelyView.setAttr("text", LanguageHelper.getText("upgrade_confirm_update"));
        immediatelyView.resetRender();
    }

    @Override
    public void setDownLoadMode() {
        XulView title = findViewById("title");
        title.setStyle("background-color", "ff3b5f19");
        title.resetRender();


        // Download mode swaps the description for the progress area; the cancel button goes away
        // because the main button takes over as cancel.
        hideViewById("area_upgrade_desc");
        hideViewById("line");
        hideViewById("cancel_upgrade_btn");
        removeHideById("area_upgrade_process");

        // In forced mode no button remains during download; otherwise the main button's state
        // becomes "cancel" so xulDoAction stops the task and closes.
        if (mPresenter.forceMode()) {
            hideViewById("item_upgrade_btn");
        } else {
            XulView immediatelyView = findViewById("item_upgrade_btn");
            immediatelyView.setAttr("x", "110");
            immediatelyView.setAttr("state", "cancel");
            immediatelyView.setAttr("text", LanguageHelper.getText("upgrade_cancel"));
            immediatelyView.resetRender();
        }

        XulView barView = findViewById("upgrade_process");
        barView.setAttr("img.1", "@color:ff4a6d24,9,15");
        barView.resetRender();
    }

    @Override
    public void setDownLoadErrorMode() {
        XulView title = findViewById("title");
        // Skipped entirely when the title view is not found.
        if (title != null) {
            title.setStyle("background-color", "ff791e1d");
            title.resetRender();

            XulView immediatelyView = findViewById("item_upgrade_btn");
            // Forced mode shows only the retry button at x 110; otherwise retry moves to x 0 and
            // the cancel button is shown beside it.
            if (mPresenter.forceMode()) {
                removeHideById("item_upgrade_btn");
                immediatelyView.setAttr("x", "110");
                hideViewById("cancel_upgrade_btn");
            } else {
                immediatelyView.setAttr("x", "0");
                removeHideById("cancel_upgrade_btn");
                XulView cancelView = findViewById("cancel_upgrade_btn");
                cancelView.setAttr("text", LanguageHelper.getText("upgrade_cancel"));
                cancelView.resetRender();
            }
            immediatelyView.setAttr("text", LanguageHelper.getText("upgrade_retry"));
            immediatelyView.setAttr("state", "retry");
            immediatelyView.resetRender();

            XulView progressTextView = findViewById("progress_text");
            // Reads back the last percent stored by setProgressPos, e.g. 40 gives the failed text
            // followed by " 40%"; with none stored only the failed text is shown.
            String percent = progressTextView.getAttrString("percent");
            if (TextUtils.isEmpty(percent)) {
                progressTextView.setAttr("text", LanguageHelper.getText("upgrade_download_failed"));
            } else {
                progressTextView.setAttr("text", LanguageHelper.getText("upgrade_download_failed") + " " + percent + "%");
            }
            progressTextView.resetRender();

            XulView barView = findViewById("upgrade_process");
            barView.setAttr("img.1", "@color:ff7d2524,9,15");
            barView.resetRender();
        }


    }

    @Override
    public boolean xulOnBackPressed() {
        // Returning false leaves back handling to the framework; true consumes it.
        if (mCancelable) {
            return false;
        }
        return true;
    }

    /**
     * Current scroll offset in the description area, starting at 0 and kept within 0 and the
     * wrapper's scroll range.
     */
    private int currentScrollRange;
    private XulSliderAreaWrapper mDescAreaWrapper;

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        // Until xulOnRenderIsReady has wrapped the description area, every key falls through to
        // the base class.
        if (mDescAreaWrapper != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int maxScrollRange = mDescAreaWrapper.getScrollRange();
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                // Clamped at 0: from 20, one up press gives -10, stored as 0.
                currentScrollRange -= scrollOffset;
                if (currentScrollRange < 0) {
                    currentScrollRange = 0;
                }
                mDescAreaWrapper.scrollTo(currentScrollRange);
                mDescAreaWrapper.activateScrollBar();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                currentScrollRange += scrollOffset;
                // Clamped at the wrapper's current scroll range, read on every key press.
                if (currentScrollRange > maxScrollRange) {
                    currentScrollRange = maxScrollRange;
                }
                mDescAreaWrapper.scrollTo(currentScrollRange);
                mDescAreaWrapper.activateScrollBar();
                return true;
            }

        }
        return super.xulOnDispatchKeyEvent(event);
    }

    @Override
    public void xulOnRenderIsReady() {
        // Without a "xul_dialog_params" node the presenter is never started and key scrolling
        // stays disabled.
        XulDataNode dataNode = (XulDataNode) xulGetBehaviorParams().getParcelable("xul_dialog_params");
        if (dataNode != null) {
            mPresenter.start(dataNode);
            XulView descSlider = findViewById("area_upgrade_desc");
            mDescAreaWrapper = XulSliderAreaWrapper.fromXulView(descSlider);
        }
    }


    @Override
    public void setProgressPos(int pos) {
        // Values above 100 are capped; the presenter passes 100 when an already downloaded package
        // is reused.
        if (pos > 100) {
            pos = 100;
        }

        XulView progressTextView = findViewById("progress_text");
        if (progressTextView != null) {

            progressTextView.setAttr("text", LanguageHelper.getText("upgrade_file_downloading") + " " + pos + "%");
            // Stored so setDownLoadErrorMode can show how far the download got.
            progressTextView.setAttr("percent", "" + pos);
            progressTextView.resetRender();

            XulView barView = findViewById("upgrade_process");
            // Bar fill is a fraction of 465 pixels: pos 40 gives 0.4 * 465 = 186.
            barView.setAttr("img.1.width", String.valueOf((int) (pos / 100.0f * 465)));
            barView.setAttr("text", pos + "%");
            barView.resetRender();
        }
    }

    @Override
    public void setDownLoadFinish() {
        XulView progressTextView = findViewById("progress_text");
        if (progressTextView != null) {
            progressTextView.setAttr("text", LanguageHelper.getText("upgrade_apk_file_download_finished"));
            progressTextView.resetRender();
        }
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {

        // The main button's "state" attribute, rewritten by the mode setters, decides what a press
        // does; "upgrade" and "retry" both start a download.
        if (command.equals("upgrade_immediately")) {
            // 立刻升级
            String state = view.getAttrString("state");
            if ("upgrade".equals(state)) {
                mPresenter.startDownLoad();
            } else if ("cancel".equals(state)) {
                mPresenter.stopDownLoad();
                _presenter.xulDestroy();
            } else if ("retry".equals(state)) {
                mPresenter.startDownLoad();
            }


        } else if (command.equals("upgrade_next")) {
            _presenter.xulDestroy();
        }

        // Runs for every command, after the upgrade-specific handling above.
        super.xulDoAction(view, action, type, command, userdata);
    }

    /**
     * 每个界面都需要实现这个函数，实现了这个函数，XUL数据绑定系统就可以正常工作了。
     *
     * @return 返回采用的XUL数据服务
     */
    @Override
    public XulDataService getXulDataService() {
        return xulGetDataService();
    }
}
