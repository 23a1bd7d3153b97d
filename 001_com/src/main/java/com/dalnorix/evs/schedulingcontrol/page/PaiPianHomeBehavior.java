/*
 * Runs the scheduling home page. Once rendering is ready it looks up its view items and fills in
 * the user name, clock and storage gauge. It then registers with BaseUiManager and
 * PaiPianOperateMonitor, and may ask ControllerCenter to arrange a film task. A once-per-second
 * message (tag 49153) drives the clock refresh, an idle auto-start of the schedule, and a status
 * check that picks one of four notices. The notices are drawn through eventNotice, which shares
 * mNoticeType with that check. Layout commands reach xulDoAction and lead to logout, starting the
 * schedule, entering the interactive plugin, or opening other pages. Download-list messages
 * rewrite the download tips text.
 */
package com.dalnorix.evs.schedulingcontrol.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.evs.App;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.schedulingcontrol.content.helper.ScheduleContentDownloader;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.evs.schedulingcontrol.eventnotice.EventNoticeCache;
import com.dalnorix.evs.schedulingcontrol.eventnotice.NoticeConst;
import com.dalnorix.evs.schedulingcontrol.eventnotice.PaiPianOperateMonitor;
import com.dalnorix.evs.schedulingcontrol.eventnotice.SchedulingNotice;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.evs.utils.XulProgressWrapper;
import com.dalnorix.evs.widget.XulToast;
import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.plugins.app.content.PluginCacheHelper;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.app.content.Properties;
import com.dalnorix.plugins.app.dialog.DialogCustomEvent;
import com.dalnorix.plugins.app.dialog.DialogIntercept;
import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.statistics.BaseReporterBehavior;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Also serves as a dialog intercept and a page-report object; the four overrides at the end supply
 * the labels and identifiers those roles ask for.
 */
public class PaiPianHomeBehavior extends BaseReporterBehavior implements DialogIntercept, StcBigDataPageReportObj {
    public static final String TAG = "PaiPianHomeBehavior";

    public static final String XUL_LAYOUT_FILE = "debug/xul_paipian_home_page.xml";
    public static final String XUL_LAYOUT_FILE_V = "debug/xul_paipian_home_page_v.xml";
    public static final String NAME = "com.dalnorix.evs.schedulingcontrol.page.PaiPianHomeBehavior";
    public static final String PAGE_ID = "page_paipian_home";

    /**
     * mCount is reset whenever it reaches a multiple of 15. Because 15 is a multiple of
     * CHECK_TIME_MODIFY_TIME (5), the reset keeps the five-tick clock rhythm unbroken: refreshes
     * happen at counts 5, 10 and 15, then the count restarts at 0.
     */
    private static final int PUBLIC_MOD_NUMBER = 15;
    private static final int SLIDE_INTERVAL_TIME = 3;
    private static final int CHECK_TIME_MODIFY_TIME = 5;
    /**
     * Both formatters are static and shared; each use first sets the zone from XulTime, so the
     * output follows the app clock's zone rather than the device default.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Last text written for time, date and weekday at indices 0 to 2; an empty string is stored
     * when the target view was missing, so a later refresh sees a mismatch and tries again.
     */
    private String[] currentShowingDateTime = new String[5];
    private String[] mTimeDateWeek;

    private XulView mTimeView;
    private XulView mDateView;
    //  显示星期几
    private XulView mWeekdayView;
    private XulView mPaiPianState;
    private XulView mStateIndicator;
    private XulView mCapacityRate;
    private XulProgressWrapper mProgressWrapper;


    /**
     * Type of the notice currently shown; starts at the int default 0. Both checkState and
     * eventNotice compare against it to skip redrawing the same notice.
     */
    private int mNoticeType;
    /**
     * Counts non-suspended second ticks; it only advances while the page is active and wraps back
     * to 0 at PUBLIC_MOD_NUMBER.
     */
    private int mCount;
    /**
     * Read once in initData; when true, the interactive entry closes this page instead of starting
     * the plugin.
     */
    private boolean mMode;
    private Date mDate = new Date();

    // machine key, only open page_paipian_home
    private static char[] keys = {'2', '2', '3', '3', 'F'};

    public PaiPianHomeBehavior(XulPresenter presenter) {
        super(presenter);
    }

    /**
     * Must run before the page can be built by NAME. It registers the factory with
     * XulBehaviorManager and binds the key sequence to opening the page.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new PaiPianHomeBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return PaiPianHomeBehavior.class;
            }
        });
        BaseBehavior.registerKeys(keys, new Runnable() {
            @Override
            public void run() {
                UiManager.openUiPage("page_paipian_home");
            }
        });
    }

    /**
     * The behavior is pushed before initData and removed again in xulOnDestroy. A "request" value
     * of "1" arranges a film task; any other value, including a missing one, reports a null key
     * event to the monitor. When there are no params at all, neither happens.
     */
    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        //  将当前behavior 加入到BaseUiManager 中
        BaseUiManager.get().pushBehavior(this);
        initData();

        Bundle params = xulGetBehaviorParams();
        if (params != null) {
            String req = params.getString("request");
            if ("1".equals(req)) {
                XulLog.d(TAG, "Paipain arrangeFilmTask()");
                ControllerCenter.INSTANCE.arrangeFilmTask();
            } else {
                PaiPianOperateMonitor.getInstance().onKeyEvent(null);
            }
        }
    }

    /**
     * The name view and, through calculateRemainingSpace, the progress wrapper are used without
     * null checks, so the layout must contain "name" and "custom_progress". The clock is filled
     * with immediate=true so it shows at once, rather than waiting for the fifth tick.
     */
    private void initData() {
        mMode = ControllerCenter.INSTANCE.isDefaultClientMode();
        XulView nameView = _xulRenderContext.findItemById("name");
        nameView.setAttr("text", EnvironmentsLoader.getEnvironmentAsString("@user_name"));
        nameView.resetRender();

        mTimeView = _xulRenderContext.findItemById("time-id");
        mDateView = _xulRenderContext.findItemById("date-id");
        mWeekdayView = _xulRenderContext.findItemById("weekday-id");
        mPaiPianState = _xulRenderContext.findItemById("state-tips");
        mStateIndicator = _xulRenderContext.findItemById("state-indicator");
        mCapacityRate = _xulRenderContext.findItemById("remain-capacity");
        mProgressWrapper = XulProgressWrapper.fromView(_xulRenderContext.findItemById("custom_progress"));
        changeDateAndTime(true);
        calculateRemainingSpace();
        PaiPianOperateMonitor.getInstance().registerPaiPianBehavior(this);

        dealInteractView();

        //  初始化下载类
        ScheduleContentDownloader.INSTANCE.init();
    }

    /**
     * The entry hint starts hidden and is revealed only when no interactive entry id is cached;
     * nothing hides it again later.
     */
    private void dealInteractView() {
        XulView enterInteract = _xulRenderContext.findItemById("enter-interact-tips");
        String vodConfigId = PluginCacheHelper.loadEntryId();
        if (TextUtils.isEmpty(vodConfigId)) {
            enterInteract.removeClass("hide");
            enterInteract.resetRender();
        }
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object extra) {
        super.xulDoAction(source, action, type, command, extra);
        XulLog.d("allen", "command = " + command);
        // Logout asks for confirmation first. Only custom event 100, the confirm button, runs the
        // logout query. On a result code of "0" it closes every page, clears the stored user id
        // and token, posts message 32770 and opens the welcome page. Any other code, or an error,
        // leaves the session as it is.
        if ("logout".equals(command)) {
            XulDataNode dataNode = BaseDialogBehavior.buildErrorInfo(LanguageHelper.getText("usercenter_exit_tip"));
            PluginBaseBehavior.dialog(1, "page_common_dialog")
                    .extInfo(dataNode)
                    .onCustomEventListener(new DialogCustomEvent() {

                @Override
                public void call(int type, Object... params) {
                    switch (type) {
                        // 确认按钮
                        case 100:
                            xulGetDataService().query("UserInfoProvider")
                                    .where(DataProvider.DK_ACTION).is("@action_logout")
                                    .exec(new XulDataCallback() {

                                        @Override
                                        public void onResult(XulDataService.Clause path, int flag, XulDataNode ret) {
                                            super.onResult(path, flag, ret);
                                            String code = ret.getAttributeValue("code");
                                            if ("0".equals(code)) {
                                                UiManager.finishAllPage();
                                                App.onUserLogout();

                                                ControllerCenter.INSTANCE.dealExternalEvents("user_logout");
                                                EnvironmentsProvider.removeGlobalConfig("@user_id");
                                                EnvironmentsProvider.removeGlobalConfig("@user_token");
                                                XulMessageCenter.buildMessage()
                                                        .setTag(32770)
                                                        .post();
                                                UiManager.openUiPage("page_welcome");
                                            }
                                        }

                                        @Override
                                        public void onError(XulDataService.Clause path, int flag) {
                                            super.onError(path, flag);
                                        }
                                    });
                            break;
                        default:
                            break;
                    }
                }
            }).show();
        } else if ("enterPaipian".equals(command)) {
            // With nothing in the event cache, the user only sees a toast; otherwise the cache
            // runs the schedule itself.
            if (EventNoticeCache.INSTANCE.isEmpty()) {
                XulLog.d("allen", "排片为空");
                XulToast.showToast(_presenter.xulGetContext(), LanguageHelper.getText("schedule_home_no_schedule"));
            } else {
                EventNoticeCache.INSTANCE.autoRun();
                XulLog.d("allen", "进入排片");
            }
        } else if ("enterInteract".equals(command)) {
            enterInteract();
        } else if ("enterDebug".equals(command)) {
            UiManager.openUiPage("page_logger_debug");
        } else if ("downloadList".equals(command)) {
            UiManager.openUiPage("page_schedule_downloader");
        } else if ("paipianManage".equals(command)) {
            UiManager.openUiPage("page_schedule_record");
        }
    }

    /**
     * The checks run in order: no cached entry id, then offline mode, then client mode. In client
     * mode only this page is closed. Otherwise every page is closed and the plugin named by the
     * "plugin_manager_name" property is started with the entry id.
     */
    private void enterInteract() {
        String vodConfigId = PluginCacheHelper.loadEntryId();
        if (TextUtils.isEmpty(vodConfigId)) {
            XulToast.showToast(_presenter.xulGetContext(), LanguageHelper.getText("schedule_home_no_vod_page"));
        } else if (ControllerCenter.INSTANCE.isOfflineMode()) {
            XulToast.showToast(_presenter.xulGetContext(), LanguageHelper.getText("schedule_home_offline_enter_vod"));
        } else if (mMode) {
            finish();
        } else {
            UiManager.finishAllPage();
            PluginIntent<String> intent = new PluginIntent<>(vodConfigId);
            BasePlugin play = (BasePlugin) XulPluginManager.findPluginByName(Properties.queryProperties("plugin_manager_name"));
            play.start(intent);
        }
    }

    /**
     * Ticks are ignored while the render context is missing, destroyed or suspended, so neither
     * the counter nor the idle check runs on a hidden page. The idle check runs on every active
     * tick and compares against five minutes, which is 300000 ms.
     */
    @XulSubscriber(tag = 49153)
    private void onSecondChange(Object o) {
        if (isSuspended()) {
            return;
        }
        ++mCount;
        changeDateAndTime(false);
        if (mCount % PUBLIC_MOD_NUMBER == 0) {
            mCount = 0;
        }

        //  空闲达到一定时间，自动进入排片
        if (PaiPianOperateMonitor.getInstance().idleTime() > 5 * 60 * 1000) {
            XulLog.d("allen", "超过5分钟，自动进排片");
            EventNoticeCache.INSTANCE.autoRun();
        }

        // Runs every active tick; checkState and eventNotice skip the redraw when the notice type
        // has not changed.
        checkState();
    }

    /**
     * Maps cache state and mode to a notice type: empty and offline gives 7, empty and online
     * gives 3, non-empty and offline gives 6, non-empty and online gives 2. Each branch posts only
     * when mNoticeType differs.
     */
    private void checkState() {
        //  检测状态
        if (EventNoticeCache.INSTANCE.isEmpty()) {
            if (ControllerCenter.INSTANCE.isOfflineMode()) {
                if (mNoticeType != 7) {
                    eventNotice(SchedulingNotice.obtainNotice(7));
                }
            } else {
                if (mNoticeType != 3) {
                    eventNotice(SchedulingNotice.obtainNotice(3));
                }
            }
        } else {
            if (ControllerCenter.INSTANCE.isOfflineMode()) {
                if (mNoticeType != 6) {
                    eventNotice(SchedulingNotice.obtainNotice(6));
                }
            } else {
                if (mNoticeType != 2) {
                    eventNotice(SchedulingNotice.obtainNotice(2));
                }
            }
        }
    }

    /**
     * Every key goes to the monitor before default handling, which is what keeps its idle time
     * from reaching the auto-start limit while the user is active.
     */
    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        XulLog.d(TAG, "xulOnDispatchKeyEvent()");
        PaiPianOperateMonitor.getInstance().onKeyEvent(event);
        return super.xulOnDispatchKeyEvent(event);
    }

    /**
     * Also receives notices posted as message 49160. Null notices and notices of the current type
     * are dropped. NoticeConst.isNormalState chooses between the two indicator colours, and
     * mNoticeType is updated even when the views are missing.
     */
    @XulSubscriber(tag = 49160)
    private void eventNotice(SchedulingNotice notice) {
        if (notice == null || mNoticeType == notice.type) {
            return;
        }

        if (mStateIndicator != null) {
            if (NoticeConst.isNormalState(notice.type)) {
                mStateIndicator.setStyle("background-image", "@color:ff38f107,8,8");
            } else {
                mStateIndicator.setStyle("background-image", "@color:ffff2828,8,8");
            }
            mStateIndicator.resetRender();
        }
        if (mPaiPianState != null) {
            mPaiPianState.setAttr("text", notice.content);
            mPaiPianState.resetRender();
        }
        mNoticeType = notice.type;
    }

    /**
     * Back never leaves the page directly: it shows the exit dialog and returns true to consume
     * the key.
     */
    @Override
    public boolean xulOnBackPressed() {
        PluginBaseBehavior.dialog(5, "page_exit").show();
        return true;
    }

    /**
     * Outside an immediate call, work happens only when mCount is a multiple of 5. For example, at
     * counts 5 and 10 the formatted strings are rebuilt, and each view is rewritten only when its
     * text has changed. A minute change can therefore appear up to five ticks late.
     */
    private void changeDateAndTime(boolean immediate) {
        boolean modifyTime = mCount % CHECK_TIME_MODIFY_TIME == 0;
        if (modifyTime || immediate) {
            getTimeAndDateWeek();
            // 时间
            if (!mTimeDateWeek[0].equals(currentShowingDateTime[0]) || immediate) {
                currentShowingDateTime[0] = setText(mTimeView, mTimeDateWeek[0]) ? mTimeDateWeek[0] : "";
            }
            // 日期
            if (!mTimeDateWeek[1].equals(currentShowingDateTime[1]) || immediate) {
                currentShowingDateTime[1] = setText(mDateView, mTimeDateWeek[1]) ? mTimeDateWeek[1] : "";
            }
            //  星期
            if (!mTimeDateWeek[2].equals(currentShowingDateTime[2]) || immediate) {
                currentShowingDateTime[2] = setText(mWeekdayView, mTimeDateWeek[2]) ? mTimeDateWeek[2] : "";
            }

        }
    }

    /**
     * The array is allocated on first use and reused afterwards; index 0 holds HH:mm, index 1
     * yyyy.MM.dd and index 2 the weekday text, all taken from XulTime's clock and zone.
     */
    private void getTimeAndDateWeek() {
        if (mTimeDateWeek == null) {
            // {Time, Date, Week}
            mTimeDateWeek = new String[3];
        }
        long time = XulTime.currentTimeMillis();
        mDate.setTime(time);
        TIME_FORMAT.setTimeZone(XulTime.getTimeZone());
        mTimeDateWeek[0] = TIME_FORMAT.format(mDate);
        DATE_FORMAT.setTimeZone(XulTime.getTimeZone());
        mTimeDateWeek[1] = DATE_FORMAT.format(mDate);
        mTimeDateWeek[2] = StringUtils.getWeekdayString(time, XulTime.getTimeZone());
    }

    /**
     * Returns false for a missing view, which callers turn into an empty remembered value.
     */
    private boolean setText(XulView view, String text) {
        if (view == null) {
            return false;
        }
        view.setAttr("text", text);
        view.resetRender();
        return true;
    }

    /**
     * Called only from initData, so the gauge is not updated later. Usage is the used share of the
     * video cache volume: with 20 GB free of 80 GB, 1 - 20/80 = 0.75, giving a progress of 75. The
     * label joins the first two parts returned by FileUtil.fileSize for the free size.
     */
    private void calculateRemainingSpace() {
        long freeSize = FileUtil.getAvailableSize(VideoCacheHelper.VIDEO_CACHE);
        long totalSize = FileUtil.getTotalSize(VideoCacheHelper.VIDEO_CACHE);
        String[] fileSize = FileUtil.fileSize(freeSize);
        setText(mCapacityRate, fileSize[0] + fileSize[1]);
        mProgressWrapper.updateProgress((1 -  (freeSize)/ (1.0f * totalSize)) * 100);
    }

    /**
     * Public so other callers can ask whether the page is currently active, not only the tick
     * handler.
     */
    public boolean isSuspended() {
        XulRenderContext renderContext = xulGetRenderContext();
        return renderContext == null || renderContext.isDestroyed() || renderContext.isSuspended();
    }

    /**
     * Destroying the presenter closes this page; enterInteract uses it in client mode.
     */
    public void finish() {
        _presenter.xulDestroy();
    }

    /**
     * Pairs with the pushBehavior call in xulOnRenderIsReady.
     */
    @Override
    public void xulOnDestroy() {
        super.xulOnDestroy();
        BaseUiManager.get().removeBehavior(this);
    }

    /**
     * Message 49161 carries the download list. Non-list payloads are ignored, an empty list shows
     * the no-task text, and a list of three items shows the task text formatted with 3.
     */
    @XulSubscriber(tag = 49161)
    public void listenDownloadState(Object obj) {
        if (obj == null || !(obj instanceof List)) {
            return;
        }
        List rtp = (List) obj;
        int size = rtp.size();
        if (size <= 0) {
            noDownloadingTask();
        } else {
            downloading(size);
        }
    }

    private void noDownloadingTask() {
        XulView tips = _xulRenderContext.findItemById("download-tips");
        tips.setAttr("text", LanguageHelper.getText("schedule_home_no_download_task"));
        tips.resetRender();
    }

    private void downloading(int size) {
        XulView tips = _xulRenderContext.findItemById("download-tips");
        tips.setAttr("text", String.format(LanguageHelper.getText("schedule_home_has_download_task"), size));
        tips.resetRender();
    }

    /**
     * Labels this page declares through the DialogIntercept interface.
     */
    @Override
    public String[] getInterceptLabel() {
        return new String[]{"errorCode", "disconnect"};
    }

    /**
     * Page type and id used in page reporting; the id matches PAGE_ID and the key-opened page.
     */
    @Override
    public String getPageType() {
        return "p_schedule_home";
    }

    @Override
    public String getPageId() {
        return "page_paipian_home";
    }

    @Override
    public String getEventSource() {
        return "page_paipian_home";
    }

}
