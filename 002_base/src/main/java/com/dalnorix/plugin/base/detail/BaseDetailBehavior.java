/*
 * Base screen for a media detail page that, on start-up, queries the "evs.base.detail" provider
 * for media info and authorization and optionally for recommendations and favorite state, then
 * hands each result to an abstract hook a subclass implements. Media, auth and any sublist query
 * run through one query scheduler whose completion ends the loading state; recommendations and
 * favorites are sent on their own. A failed media or auth query shows an error dialog that
 * finishes the page. A purchase event re-runs authorization at once, or on the next restart if the
 * page is suspended.
 */
package com.dalnorix.plugin.base.detail;

import android.content.DialogInterface;

import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;

public abstract class BaseDetailBehavior extends BaseBehavior implements StcBigDataPageReportObj {
    public BaseDetailBehavior(XulPresenter xulPresenter, BasePlugin plugin) {
        super(xulPresenter, plugin);
    }

    /**
     * Must equal the name DetailDataProvider registers under, and DATA_KEY must equal its DK key,
     * or the provider never sees these queries.
     */
    private static final String TARGET_NAME = "evs.base.detail";
    /**
     * Favorite state comes from this separate provider, not from the detail provider.
     */
    private static final String RECORD_DP = "com.dalnorix.evs.provider.UserPrivateDataProvider";
    private static final String DATA_KEY = "data-key";

    /**
     * The launch param string is the media id sent to every query; with no launch param every
     * query gets "".
     */
    private String getDataId() {
        LaunchParam launchParam = getLaunchParam();
        return launchParam != null ? launchParam.params : "";
    }

    /**
     * initView runs before loadData so subclass views exist before any query callback can reach
     * the abstract hooks.
     */
    @Override
    protected void appOnStartUp(boolean restoreSuccess) {
        super.appOnStartUp(restoreSuccess);
        initView();
        loadData();
    }

    protected void initView() {

    }

    /**
     * Its callback fires when the scheduler reports its wrapped queries finished, and on success
     * or error it ends loading through onLoadCompleted.
     */
    XulQueryScheduler scheduler = XulQueryScheduler.create(new XulDataCallback() {
        @Override
        public void onResult(XulDataService.Clause clause, int method, XulDataNode data) {
            super.onResult(clause, method, data);
            onLoadCompleted();
        }

        @Override
        public void onError(XulDataService.Clause clause, int field) {
            super.onError(clause, field);
            onLoadCompleted();
        }
    });

    /**
     * Both default to false, so recommendations and favorites are fetched only by subclasses that
     * override these.
     */
    protected boolean loadRecommend() {
        return false;
    }

    protected boolean loadFavorite() {
        return false;
    }

    /**
     * A failed media query is fatal to the page: the error dialog finishes the page when
     * dismissed.
     */
    XulDataCallback mediaCallback = new XulDataCallback() {
        @Override
        public void onResult(XulDataService.Clause clause, int method, XulDataNode data) {
            super.onResult(clause, method, data);
            onGetMediaInfo(data);
        }

        @Override
        public void onError(XulDataService.Clause clause, int field) {
            super.onError(clause, field);
            XulLog.e(BaseBehavior.class.getSimpleName(), "Fetch media info error.");
            showErrorDialog(text("detail_base_1031000"));
        }
    };

    /**
     * The provider's auth result is "0" for authorized and "1" for not authorized; any other value
     * calls neither branch.
     */
    XulDataCallback authCallback = new XulDataCallback() {
        @Override
        public void onResult(XulDataService.Clause clause, int method, XulDataNode data) {
            super.onResult(clause, method, data);
            final String value = data.getValue();
            if ("0".equals(value)) {
                mediaAuthorization(true);
            } else if ("1".equals(value)) {
                mediaAuthorization(false);
            }
        }

        @Override
        public void onError(XulDataService.Clause clause, int handle) {
            super.onError(clause, handle);
            handleAuthError(handle);
        }
    };

    /**
     * Handles -5 through -1 get their own message text; any other handle keeps the generic one.
     * DetailDataProvider's auth parsing raises failures with codes -1 through -5.
     */
    private void handleAuthError(int handle) {
        String errText = text("detail_base_1032000");
        switch (handle) {
            case -5:
                errText = text("detail_base_1032005");
                break;
            case -4:
                errText = text("detail_base_1032004");
                break;
            case -3:
                errText = text("detail_base_1032003");
                break;
            case -2:
                errText = text("detail_base_1032002");
                break;
            case -1:
                errText = text("detail_base_1032001");
                break;
        }
        showErrorDialog(errText);
    }

    protected void onLoadCompleted() {
        dismissLoading();
    }

    /**
     * Has no onError override, so a failed recommendation query never reaches the subclass; null
     * data is skipped too.
     */
    XulDataCallback recommendCallback = new XulDataCallback() {
        @Override
        public void onResult(XulDataService.Clause clause, int method, XulDataNode data) {
            super.onResult(clause, method, data);
            if (data != null) {
                onGetRecommendInfo(data);
            }
        }
    };

    /**
     * The three scheduled queries are registered before scheduler.exec(); recommendations and
     * favorites are sent afterwards unwrapped, so they never hold up the end of loading.
     */
    private void loadData() {
        fetchMediaInfo(scheduler);
        authVideo(scheduler);
        pullSublist(scheduler);
        scheduler.exec();

        fetchRecommend();
        fetchFavorite();
    }

    private void fetchMediaInfo(XulQueryScheduler scheduler) {
        xulGetDataService()
                .query(TARGET_NAME)
                .where(DATA_KEY)
                .is(DetailDataProvider.DKV_MEDIA)
                .where(DetailDataProvider.PARAM_MEDIA_ID)
                .is(getDataId())
                .exec(scheduler.wrap(mediaCallback));
    }

    private void authVideo(XulQueryScheduler scheduler) {
        xulGetDataService()
                .query(TARGET_NAME)
                .where(DATA_KEY)
                .is(DetailDataProvider.DKV_AUTH)
                .where(DetailDataProvider.PARAM_MEDIA_ID)
                .is(getDataId())
                .exec(scheduler.wrap(authCallback));
    }

    /**
     * Subclasses can register extra queries here; they must wrap them with the given scheduler to
     * be counted before loading ends.
     */
    protected void pullSublist(XulQueryScheduler scheduler) {

    }

    /**
     * The literal "key-recommend" must match the provider's private DKV_RECOMMEND value.
     */
    private void fetchRecommend() {
        boolean load = loadRecommend();
        if (!load) {
            return;
        }

        xulGetDataService()
                .query(TARGET_NAME)
                .where(DATA_KEY)
                .is("key-recommend")
                .where(DetailDataProvider.PARAM_MEDIA_ID)
                .is(getDataId())
                .exec(recommendCallback);
    }

    /**
     * A record counts as collected unless it is missing or its state is "deleting"; a query error
     * also reports not collected.
     */
    private void fetchFavorite() {
        boolean load = loadFavorite();
        if (!load) {
            return;
        }

        // 判断是否已收藏
        xulGetDataService()
                .query(RECORD_DP)
                .where("type")
                .is("dkv_favorites")
                .where("id")
                .is(getDataId())
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int method, XulDataNode data) {
                        if (data != null) {
                            String state = data.getAttributeValue("state");
                            if (!"deleting".equals(state)) {
                                mediaCollected(true);
                                return;
                            }
                        }
                        mediaCollected(false);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int field) {
                        super.onError(clause, field);
                        mediaCollected(false);
                    }
                });
    }

    protected abstract void onGetMediaInfo(XulDataNode mediaInfo);

    protected abstract void onGetRecommendInfo(XulDataNode recommendInfo);

    protected abstract void mediaCollected(boolean isCollected);

    protected abstract void mediaAuthorization(boolean isAuth);

    private String text(String key) {
        return LanguageHelper.getText(key);
    }

    /**
     * Closing the dialog, by any means, finishes the page.
     */
    public void showErrorDialog(String errMsg) {
        XulDataNode data = XulDataNode.obtainDataNode("data");
        data.appendChild("content", errMsg);
        dialog(1, "page_error_dialog").
                extInfo(data).
                onDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).closeType(1).
                show();
    }

    /**
     * Uses a fresh scheduler holding only the auth query, so only loading shown here is dismissed,
     * whether the query succeeds or fails.
     */
    private void reAuth() {
        showLoading();
        XulQueryScheduler scheduler = new XulQueryScheduler(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int method, XulDataNode data) {
                super.onResult(clause, method, data);
                dismissLoading();
            }

            @Override
            public void onError(XulDataService.Clause clause, int field) {
                super.onError(clause, field);
                dismissLoading();
            }
        });

        authVideo(scheduler);
        scheduler.exec();
    }

    /**
     * Set when a purchase arrives while the page is suspended; xulOnRestart clears it and re-runs
     * authorization once.
     */
    private boolean autoRefreshAuth;

    /**
     * A suspended page defers re-authorization to xulOnRestart rather than querying in the
     * background.
     */
    @XulSubscriber(tag = 98305)
    private void onPurchaseSuccess(Object tag) {
        if (isSuspended()) {
            autoRefreshAuth = true;
        } else {
            autoRefreshAuth = false;
            reAuth();
        }
    }

    /**
     * Clearing the flag before reAuth keeps later restarts from re-authorizing again without a new
     * purchase.
     */
    @Override
    public void xulOnRestart() {
        super.xulOnRestart();
        if (autoRefreshAuth) {
            autoRefreshAuth = false;
            reAuth();
        }
    }

    @Override
    public String getPageType() {
        return "p_detail_video";
    }

    @Override
    public String getEventSource() {
        return getPageId();
    }

}
