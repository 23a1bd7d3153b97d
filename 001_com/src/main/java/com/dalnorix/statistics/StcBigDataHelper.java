/*
 * Static entry points for the big-data statistics library. startUp initializes it with device,
 * user, version and platform identity, plus timeout, heartbeat and debug settings. Timing hooks
 * share static fields to measure app start-up and advertisement time, then report both together.
 * They expect the order onAppStart, optionally onAdStart and onAdEnd, then onStartCompleted.
 * payReporter lazily creates one pay-event reporter and reuses it.
 */
package com.dalnorix.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.dalnorix.data.acquisition.STCBigData;
import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.DefaultInitData;
import com.dalnorix.data.acquisition.beanExternal.type.ClientType;
import com.dalnorix.evs.debug.Version;
import com.dalnorix.evs.utils.DeviceInfo;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.statistics.event.pay.IPayEvent;
import com.dalnorix.statistics.event.pay.PayEventReport;
import com.dalnorix.xulapp.utils.XulLog;

public class StcBigDataHelper {

    private static final String TAG = "StcBigDataHelper";
    private static final int STC_BIG_DATA_TIME_OUT_SECOND = 20;                 // 超时时间
    private static final int STC_BIG_DATA_HEARTBEAT_TIME_INTERVAL = 60;         // 心跳间隔
    /**
     * Also gates setReportUrl: with this false, any URL override is ignored.
     */
    private static final boolean DEBUG = true;

    private StcBigDataHelper() {}

    public static void startUp(Context context) {
        STCBigData.init(context, new DefaultInitData() {
            @Override
            public String getDeviceId() {
                return DeviceInfo.getDeviceId();
            }

            @Override
            public String getMacId() {
                // The MAC id is filled with the device id as well.
                return DeviceInfo.getDeviceId();
            }

            @Override
            public String getUserId() {
                return EnvironmentsLoader.getEnvironmentAsString("@user_id");
            }

            @Override
            public String getApkVersion() {
                return AppVersion.getVersion();
            }

            @Override
            public String getSpId() {
                String spId = EnvironmentsLoader.getEnvironmentAsString("key_enterprise_id");
                // A missing or empty enterprise id falls back to the fixed default.
                if (TextUtils.isEmpty(spId))
                    spId = "evs_video";

                return spId;
            }

            @Override
            public String getRegionCode() {
                return "";
            }

            @Override
            public String getLatitude() {
                return "";
            }

            @Override
            public String getLongitude() {
                return "";
            }

            @Override
            public String getPlatformId() {
                // The platform id switches on whether the build is a release build.
                return Version.isRelease() ? "qsy" : "dalnorix_test";
            }

            @Override
            public ClientType getClientType() {
                return ClientType.STB;
            }
        });

        // 设置超时时间
        STCBigData.setTimeOut(STC_BIG_DATA_TIME_OUT_SECOND);

        //　设置心跳间隔
        STCBigData.setHeartTime(STC_BIG_DATA_HEARTBEAT_TIME_INTERVAL);

        // Debug开关
        STCBigData.setDebug(DEBUG);
        // Debug is switched on both the library entry class and its config class.
        STCBigDataConfig.setDebug(DEBUG);
    }

    /**
     * 设置上报URL
     *
     * @param url 需要设置的URL
     */
    public static void setReportUrl(String url) {
        if (DEBUG) {
            // Null or empty URLs are ignored, leaving the configured URL unchanged.
            if (!TextUtils.isEmpty(url)) {
                XulLog.d(TAG, "set report url : " + url);
                STCBigDataConfig.setReportUrl(url);
            }
        }
    }

    /**
     * Epoch milliseconds shared by the timing hooks; each stays 0 until its hook runs.
     */
    private static long appStartTime;
    private static long adStartTime;
    private static long adDuration;

    /**
     * 记录App启动时间
     */
    public static void onAppStart() {
        appStartTime = System.currentTimeMillis();
    }

    /**
     * 记录广告开始播放的时间
     */
    public static void onAdStart() {
        adStartTime = System.currentTimeMillis();
    }

    /**
     * 记录广告结束的时间
     */
    public static void onAdEnd() {
        // Reset first, so a start-up without an ad reports 0.
        adDuration = 0;
        long currentTime = System.currentTimeMillis();
        // Counts an ad only if it started after the recorded app start. For example, app at 1000,
        // ad at 1500 and end at 4500 give 3000 ms; an ad start of 0 or before 1000 gives 0.
        if (adStartTime >= appStartTime && adStartTime != 0) {//如果有广告
            adDuration = currentTime - adStartTime;
        }
    }

    /**
     * 记录启动完成时间并上报
     */
    public static void onStartCompleted() {
        long currentTime = System.currentTimeMillis();
        // Ad time is included here, not subtracted. If onAppStart never ran, appStartTime is 0 and
        // this equals the current epoch time.
        long startTime = currentTime - appStartTime;
        // adDuration is whatever the last onAdEnd left, or 0 if it never ran.
        STCBigData.sendStartUpData(startTime, adDuration); //上报启动数据
    }

    private static IPayEvent payEventReport;

    public static IPayEvent payReporter() {
        // Created on first use; every later call returns the same object.
        if (payEventReport == null){
            XulLog.d(TAG, "创建一个支付上报对象");
            payEventReport = new PayEventReport();
        }
        return payEventReport;
    }
}
