/*
 * Keeps the app session id in the report context. On certain dispatcher events, or on refresh, it
 * stores a new random id, records its generation time in ParameterConfig and posts an
 * AppSessionBean carrying that id. The timeout is in milliseconds: the default refresh time in
 * seconds times 1000, so 1800 becomes 1800000.
 */
package com.dalnorix.data.acquisition.manager2.session;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanInternal.AppSessionBean_SDKPrivate;
import com.dalnorix.data.acquisition.config.ParameterConfig;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.manager2.BaseManager;
import com.dalnorix.data.acquisition.util.DeviceUtils;

public class SessionManager extends BaseManager implements SessionPolicy {
    private static volatile SessionManager instance;
    long timeoutMillis = STCBigDataConfig.getDefaultSessionIdRefreshTime() * 1000;

    private SessionManager(ReportInfo context, ReportSink callback) {
        super(context, callback);
    }

    public static SessionManager getInstance(ReportInfo c, ReportSink callback) {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager(c, callback);
                }
            }
        }
        return instance;
    }

    final String sessionTimeKey = "kSTCBigDataAppSessionIDGenerateTimeKey";

    @Override
    public void onEvent(int eventId, Object payload) {
        // Each handled event starts a new session
        switch (eventId) {
            case 0:
            case 512:
                sendIfNeeded(true);
                break;
            case 256:
                sendIfNeeded(true);
                break;
            default:
                break;
        }
    }

    /**
     * Both arguments must be in milliseconds; with a 1800000 ms timeout, a gap of 1800001 ms is
     * exceeded and a gap of exactly 1800000 ms is not.
     */
    boolean exceeded(long now, long last) {
        return (now - last) > timeoutMillis;
    }

    void startNewSession() {
        generateSessionId();

        // Reads back the id that generateSessionId just stored.
        String sessionId = getContext().getUserTag();
        AppSessionBean_SDKPrivate bean =
                new AppSessionBean_SDKPrivate(getContext());
        bean.setSession_id(sessionId);
        post(bean, AppSessionBean_SDKPrivate.class);
    }

    /**
     * Passing true always starts a new session; passing false starts one only when the stored time
     * is older than the timeout.
     */
    void sendIfNeeded(boolean resetSent) {
        if (resetSent) {
            startNewSession();
        } else {
            if (isSessionExpired()) {
                startNewSession();
            }
        }
    }

    void generateSessionId() {
        String uuid = DeviceUtils.generateUuid();
        getContext().setUserTag(uuid);
        recordGenerateTime();
    }

    void recordGenerateTime() {
        // The time is stored from nanoTime, so isSessionExpired divides the gap by 1000000 before
        // comparing it with the millisecond timeout.
        long generateTime = System.nanoTime();
        ParameterConfig.getInstance().putValue(sessionTimeKey, generateTime);
    }

    boolean isSessionExpired() {
        // With no stored time the default is the current time, so the first check is not expired.
        long lastTime = ParameterConfig.getInstance().getLong(sessionTimeKey, System.nanoTime());
        long now = System.nanoTime();
        boolean expired = (now - lastTime) / 1000000L > timeoutMillis;
        // Storing the time on every check means the timeout measures the gap since the last check,
        // not since the id was made.
        recordGenerateTime();
        return expired;
    }

    @Override
    public boolean isExpired(long lastTime) {
        // The caller's lastTime must be in milliseconds on the nanoTime clock for this difference
        // to be meaningful.
        long now = System.nanoTime()/1000000L;
        return exceeded(now, lastTime);
    }

    @Override
    public void refresh() {
        generateSessionId();
        recordGenerateTime();
        sendIfNeeded(true);
    }
}
