/*
 * Runs a periodic fetch of scheduling data on one background thread. A tick fires every 60
 * seconds, but a fetch happens only when at least 30 minutes have passed since the last one.
 * Resetting preCheckTime to 0 makes the first tick fetch at once. In online mode it pulls push
 * data, server data and gasket resources; otherwise it pulls offline data.
 */
package com.dalnorix.evs.schedulingcontrol;

import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResourceManager;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 排片扫描
 */

public enum Scanner {
    INSTANCE;

    public static final long DEFAULT_TIME = 7200000;
    private static final long HALF_AN_HOUR = 30 * 60 * 1000;
    private static final String TAG = "Scanner";

    private ScheduledExecutorService mScheduledExecutor;

    private long preCheckTime;

    /**
     * Shuts down any earlier executor first, so restarting never leaves two schedules running.
     */
    public void startScan() {
        if (mScheduledExecutor != null) {
            mScheduledExecutor.shutdownNow();
        }
        mScheduledExecutor =
                Executors.newSingleThreadScheduledExecutor();
        preCheckTime = 0L;
        mScheduledExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long now = XulTime.currentTimeMillis();
                // Example: fetches run at the 0 s tick and next at the 1800 s tick, and the ticks
                // between only compare times.
                if (now - preCheckTime >= HALF_AN_HOUR) {
                    preCheckTime = now;
                    XulLog.d(TAG, "do fetch");

                    //在线模式拉取推送、服务端数据及垫片资源，否则拉取离线数据
                    if (ControllerCenter.INSTANCE.getCurrentPlayMode().equals("online")){
                        ArrangeFilmHelper.fetchPushData();
                        ArrangeFilmHelper.fetchServerData();

                        //加载垫片资源
                        GasketResourceManager.INSTANCE.loadGasket();
                    } else{
                        ArrangeFilmHelper.fetchOfflineData();
                    }
                }
            }
        }, 0, 60, TimeUnit.SECONDS);
    }

    /**
     * The field keeps the shut-down executor; a later startScan replaces it with a new one.
     */
    public void stopScan() {
        XulLog.w(TAG, "stopScan");
        if (mScheduledExecutor != null) {
            mScheduledExecutor.shutdownNow();
        }
    }
}
