/*
 * Runs a periodic heartbeat on the main looper: start schedules HeartBeatTick after the configured
 * interval, and the tick reschedules itself. While active, each tick builds a bean from the report
 * context and posts it, but only when a page is shown or a play action exists. Dispatcher event 17
 * starts the cycle, and event 16 stops it when configured. The overridden post routes beans
 * through HeartBeatDispatchTask instead of DispatchTask.
 */
package com.dalnorix.data.acquisition.manager2.heartbeat;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanInternal.HeartBeatBean_SDKSDKPrivate;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.manager2.BaseManager;
import com.dalnorix.data.acquisition.manager2.TaskExecutor;
import com.dalnorix.data.acquisition.util.DebugLog;

public class HeartBeatManager extends BaseManager implements HeartBeatListener {
    private static volatile HeartBeatManager instance;
    /**
     * Set by start and cleared by stop so that repeated calls do nothing; the tick checks it
     * before sending.
     */
    boolean active = false;
    android.os.Handler handler;
    Runnable tick;

    private HeartBeatManager(ReportInfo context, ReportSink callback) {
        super(context, callback);
        // Bound to the main looper, so every tick runs on the main thread whichever thread calls
        // start.
        handler = new android.os.Handler(android.os.Looper.getMainLooper());
        tick = new HeartBeatTick(this);
    }

    public static HeartBeatManager getInstance(ReportInfo context, ReportSink callback) {
        if (instance == null) {
            synchronized (HeartBeatManager.class) {
                if (instance == null) {
                    instance = new HeartBeatManager(context, callback);
                }
            }
        }
        return instance;
    }

    public void start() {
        if (!active) {
            active = true;
            // The configured heart time is multiplied by 1000 because postDelayed takes
            // milliseconds; for example, 30 becomes a 30000 ms delay.
            handler.postDelayed(tick, STCBigDataConfig.getHeartTime() * 1000);
            DebugLog.logDebug("-HEARTBEAT", "开启心跳上报");
        }
    }

    public void stop() {
        if (active) {
            active = false;
            // Removing the pending tick breaks the self-rescheduling chain.
            handler.removeCallbacks(tick);
            DebugLog.logDebug("-HEARTBEAT", "关闭心跳上报");
        }
    }

    void sendHeartBeat() {
        // Skips the beat when there is neither a page nor a play action, while the tick keeps
        // rescheduling.
        if (AcquisitionEngine.getInstance().getPageManager().hasPage() || AcquisitionEngine.getInstance().getPlayerManager().hasPlayAction()) {
            HeartBeatBean_SDKSDKPrivate bean = buildHeartBeat();
            post(bean, HeartBeatBean_SDKSDKPrivate.class);
        }
    }

    HeartBeatBean_SDKSDKPrivate buildHeartBeat() {
        HeartBeatBean_SDKSDKPrivate bean = new HeartBeatBean_SDKSDKPrivate(getContext());
        bean.setPage_sid(getContext().getPageSid2());
        bean.setPlay_sid(getContext().getPlaySid2());

        bean.setPage_id(getContext().getPageId2());
        bean.setAsset_id(getContext().getAssetId());
        bean.setCategory_id(getContext().getCategoryId());
        bean.setVideo_id(getContext().getVideoId());
        bean.setVideo_name(getContext().getVideoName());
        bean.setVideo_type(getContext().getVideoType());
        bean.setEpisode_id(getContext().getEpisodeId());
        bean.setMedia_id(getContext().getMediaId());
        bean.setPlaybill_start_time(getContext().getPlaybillStartTime());
        bean.setPlaybill_length(getContext().getPlaybillLength());
        bean.setPlaybill_name(getContext().getPlaybillName());

        bean.setHeartbeat_type(getContext().getVideoTypeOrView());
        bean.setLatitude(getContext().getLatitude());
        bean.setLongitude(getContext().getLongitude());
        return bean;
    }

    @Override
    public void onEvent(int eventId, Object payload) {
        switch (eventId) {
            case 17:
                if (!active) {
                    start();
                }
                break;
            case 16:
                // Event 16 stops the beat only when isHeartCloseWhenBackground is set; otherwise
                // beats keep running.
                if (STCBigDataConfig.isHeartCloseWhenBackground()) {
                    stop();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void post(final Object data, final Class clazz) {
        TaskExecutor.getInstance().execute(new HeartBeatDispatchTask(this, data, clazz));
    }
}
