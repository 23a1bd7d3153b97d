/*
 * Keeps one process-wide engine that stores the init data and the managers it creates, and
 * forwards each public report call to one of them. Pages and plays go to the page and play
 * managers, and events go to the user action manager. Start-up, speed and errors go to their
 * reporters, and flush goes to the request sender. Every manager shares the ReportInfo singleton
 * and the ReportManager sink. A user change goes through updateUserInfo on the BaseInitData, and
 * onUserChanged then sends the dispatcher events.
 */
package com.dalnorix.data.acquisition.core;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.ISTCPlayAction;
import com.dalnorix.data.acquisition.base.BaseInitData;
import com.dalnorix.data.acquisition.beanExternal.ErrorBean;
import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.SpeedBean;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.parser.DataParserFactory;
import com.dalnorix.data.acquisition.data2.parser.IDataParser;
import com.dalnorix.data.acquisition.data2.report.ReportManager;
import com.dalnorix.data.acquisition.manager2.action.UserActionManager;
import com.dalnorix.data.acquisition.manager2.error.ErrorManager;
import com.dalnorix.data.acquisition.manager2.event.EventDispatcher;
import com.dalnorix.data.acquisition.manager2.heartbeat.HeartBeatManager;
import com.dalnorix.data.acquisition.manager2.lifecycle.ActivityLifecycleTracker;
import com.dalnorix.data.acquisition.manager2.lifecycle.ILifecycle;
import com.dalnorix.data.acquisition.manager2.page.IPageManager;
import com.dalnorix.data.acquisition.manager2.page.PageRegistry;
import com.dalnorix.data.acquisition.manager2.playAction.ISTCPlayActionManager;
import com.dalnorix.data.acquisition.manager2.playAction.PlayActionManager;
import com.dalnorix.data.acquisition.manager2.request.HttpRequestSender;
import com.dalnorix.data.acquisition.manager2.request.RequestSender;
import com.dalnorix.data.acquisition.manager2.session.SessionManager;
import com.dalnorix.data.acquisition.manager2.speed.SpeedReporter;
import com.dalnorix.data.acquisition.manager2.startup.StartUpReporter;
import com.dalnorix.data.acquisition.manager2.useraction.UserActionListener;
import com.dalnorix.data.acquisition.manager2.useraction.UserActionReporter;
import com.dalnorix.data.acquisition.util.AppContext;
import com.dalnorix.data.acquisition.util.DebugLog;

import java.util.Map;

/**
 * The SDK's core behind STCBigData. init builds the report chain (ReportManager queue ->
 * HttpRequestSender -> HttpClient) and the managers, all on ReportInfo, registers the activity
 * lifecycle and fires event 0. A parser, page manager, play manager or lifecycle set before init
 * is kept. Every other call needs init first.
 */
public class AcquisitionEngine {
    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully built
     * engine.
     */
    private static volatile AcquisitionEngine instance;

    /**
     * The same ReportInfo object is given to every manager built in init.
     */
    private final ReportInfo reportInfo = ReportInfo.getInstance();
    private IInitData initData;
    private IDataParser dataParser;
    private IPageManager pageManager;
    private ISTCPlayActionManager playActionManager;
    private ILifecycle appLifecycle;
    /**
     * This field and the managers below stay null until init runs; their getters return null
     * before then.
     */
    private RequestSender reporter;
    private SessionManager sessionManager;
    private UserActionManager userActionManager;
    private UserActionReporter userActionReporter;
    private ErrorManager errorManager;
    private SpeedReporter speedReporter;
    private StartUpReporter startUpReporter;

    /**
     * The unsynchronized check keeps later calls cheap, and the second check inside the lock stops
     * two threads that both saw null from building two engines.
     */
    public static AcquisitionEngine getInstance() {
        if (instance == null) {
            synchronized (AcquisitionEngine.class) {
                if (instance == null) {
                    instance = new AcquisitionEngine();
                }
            }
        }
        return instance;
    }

    public void init(IInitData initData) {
        // Stored here for getInitData and updateUserInfo, and set on ReportInfo before any manager
        // is created with it.
        this.initData = initData;
        reportInfo.setInitData(initData);
        ReportManager sink = ReportManager.getInstance();
        // The parser must be settled before the next line, because HttpRequestSender.getInstance
        // receives it there.
        if (dataParser == null) {
            dataParser = DataParserFactory.create();
        }
        reporter = HttpRequestSender.getInstance(dataParser);
        if (pageManager == null) {
            pageManager = PageRegistry.getInstance(reportInfo, sink);
        }
        if (playActionManager == null) {
            playActionManager = PlayActionManager.getInstance(reportInfo, sink);
        }
        sessionManager = SessionManager.getInstance(reportInfo, sink);
        // The heartbeat manager is created but not stored, and nothing in this class calls it
        // afterwards.
        HeartBeatManager.getInstance(reportInfo, sink);
        userActionManager = UserActionManager.getInstance(reportInfo, sink);
        userActionReporter = UserActionReporter.getInstance(reportInfo, sink);
        errorManager = ErrorManager.getInstance(reportInfo, sink);
        speedReporter = SpeedReporter.getInstance(reportInfo, sink);
        startUpReporter = StartUpReporter.getInstance(reportInfo, sink);
        if (appLifecycle == null) {
            appLifecycle = ActivityLifecycleTracker.getInstance();
        }
        appLifecycle.register(AppContext.getContext());
        // Event 0 is sent only after every manager has been created and the lifecycle has been
        // registered.
        EventDispatcher.getInstance().notifyEvent(0);
    }

    public IInitData getInitData() {
        return initData;
    }

    /**
     * Delegates to whichever page manager init or setPageManager left in the field.
     */
    public ISTCPage pageCreate(IPageData pageData) {
        return pageManager.pageCreate(pageData);
    }

    public ISTCPlayAction playActionCreate(IPlayData playData) {
        return playActionManager.playActionCreate(playData);
    }

    /**
     * The event value map is passed through unchanged to the user action manager.
     */
    public void onEvent(String eventName, String eventSource, String eventTarget, Map<String, String> eventValue) {
        userActionManager.trackEvent(eventName, eventSource, eventTarget, eventValue);
    }

    /**
     * Both values are durations in milliseconds: the whole start-up and the ad within it.
     */
    public void sendStartUpData(long totalDuration, long adDuration) {
        startUpReporter.onStartUp(totalDuration, adDuration);
    }

    public void sendSpeedData(SpeedBean speedBean) {
        speedReporter.onSpeed(speedBean);
    }

    public void sendErrorData(ErrorBean errorBean) {
        errorManager.onError(errorBean);
    }

    /**
     * Like the region and platform tasks, only a BaseInitData can be changed. ReportInfo notices
     * the new user id on the next report and calls onUserChanged.
     */
    public void updateUserInfo(String userId) {
        // Any other IInitData is left as it is and only an error is logged, so the user id stays
        // whatever the app's own implementation returns.
        if (initData instanceof BaseInitData) {
            ((BaseInitData) initData).setUserId(userId);
        } else {
            DebugLog.logError("-BASEINFO", "please call IInitData to change userId!");
        }
    }

    /**
     * Fires 1 (pages and start-up are reset) and 512 (a new session).
     */
    public void onUserChanged() {
        EventDispatcher.getInstance().notifyEvent(1);
        EventDispatcher.getInstance().notifyEvent(512);
    }

    /**
     * Takes effect for sending only if called before init, since init reads this field once when
     * it fetches the request sender; after that, only getDataParser sees the change.
     */
    public void setDataParser(IDataParser dataParser) {
        this.dataParser = dataParser;
    }

    public IDataParser getDataParser() {
        return dataParser;
    }

    /**
     * pageCreate reads this field on every call, so a later call switches managers at once; set
     * before init, it also stops init from creating PageRegistry.
     */
    public void setPageManager(IPageManager pageManager) {
        this.pageManager = pageManager;
    }

    public IPageManager getPageManager() {
        return pageManager;
    }

    /**
     * Read on every playActionCreate, so it applies at once; set before init, it also stops init
     * from creating PlayActionManager.
     */
    public void setPlayActionManager(ISTCPlayActionManager playActionManager) {
        this.playActionManager = playActionManager;
    }

    public ISTCPlayActionManager getPlayerManager() {
        return playActionManager;
    }

    /**
     * Read only inside init, so it has to be set before init to have any effect.
     */
    public void setAppLifecycle(ILifecycle appLifecycle) {
        this.appLifecycle = appLifecycle;
    }

    public RequestSender getReporter() {
        return reporter;
    }

    /**
     * Returns the UserActionReporter built in init, seen through its listener interface.
     */
    public UserActionListener getUserActionListener() {
        return userActionReporter;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Forwards to the request sender that init built.
     */
    public void flush() {
        reporter.flush();
    }
}
