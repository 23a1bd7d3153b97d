/*
 * Static front end and shared settings for the log SDK. d, i, w and e drop messages below
 * logPriority and hand the rest to LoggerWriter; trigger makes the same check before queuing a
 * LoggerReader for a pull request on LoggerService. start must run before logs are captured: it
 * keeps a weak Context, records the screen resolution, then starts LoggerService in auto or pull
 * mode and UploadService with uploadMode. end stops both services. trySample stores its result in
 * sTrySampleResult, which LoggerReader reads to decide whether to pack logs.
 */
package com.dalnorix.tianwei.sdk;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.PullInfo;
import com.dalnorix.tianwei.sdk.upload.UploadService;
import com.dalnorix.tianwei.sdk.utils.AppUtils;

import java.lang.ref.WeakReference;

public class Logger {

    // 日志等级：调试
    public static final int DEBUG = Log.DEBUG;
    // 日志等级：关键信息
    public static final int INFO = Log.INFO;
    // 日志等级：警告
    public static final int WARN = Log.WARN;
    // 日志等级：错误
    public static final int ERROR = Log.ERROR;
    // 日志等级：所有
    public static final int VERBOSE = Log.VERBOSE;
    // 日志等级：断言
    public static final int ASSERT = Log.ASSERT;
    // 日志等级：崩溃
    public static final int CRASH = 8;

    // 日志模式：自动
    public static final int LOG_MODE_AUTO = 1;
    // 日志模式：主动
    public static final int LOG_MODE_PULL = 2;

    public static final String ERROR_CODE_CRASH = "crash_log";
    public static final String ERROR_CODE_INITIATIVE = "auto_log";

    // 上报模式：服务
    public static final int UPLOAD_MODE_SERVICE = 1;
    // 上报模式：本地
    public static final int UPLOAD_MODE_LOCAL = 2;

    public static final String TAG = "Logger";


    public static String reportUrl = "http://203.0.113.63:8100";
    /**
     * Joined to the upload time before MD5 hashing in LoggerReader to derive the zip password.
     */
    public static String reportTerminalLogSecretPrefix = "YOUR_SECRET_PREFIX";
    public static String zipFileSaveDirectoryPath = Environment.getExternalStorageDirectory().getPath();


    // 最大zip文件数
    public static int zipFileMaxSize = 6;
    // 上报失败的最大重试次数
    public static int retryMaxCount = 3;
    // 默认日志等级
    public static int logPriority = Log.DEBUG;
    // 默认上报方式：服务
    public static int uploadMode = UPLOAD_MODE_SERVICE;
    // 日志获取的环境模式:自动模式或者主动模式，默认主动
    public static int logMode = LOG_MODE_PULL;


    // 日志切换上限1M
    public static int logFileMaxSize = 1 * 1024 * 1024;

    /**
     * Weak, so holding it does not keep the Context alive; set by start.
     */
    public static WeakReference<Context> SContext;

    // 是否采样成功判断。判断一次后即有效以用于后面的逻辑判断。
    public static boolean sTrySampleResult = true;

    public static void d(String tag, String info) {
        log(tag, info, Log.DEBUG);
    }

    public static void i(String tag, String info) {
        log(tag, info, Log.INFO);
    }

    public static void w(String tag, String info) {
        log(tag, info, Log.WARN);
    }

    public static void e(String tag, String info) {
        log(tag, info, Log.ERROR);
    }


    public static void trigger(PullInfo info, int priority) {
        if (logPriority <= priority) {
            LoggerReader reader = new LoggerReader(info);
            LoggerService.getInstance().addLoggerReader(reader);
            // Marked only after the reader is queued, and only when the priority passed the
            // filter.
            info.setTriggerUploadToService(true);
        }
    }


    private static void log(String tag, String info, int priority) {

        // Passes when the level is at or above logPriority; with logPriority WARN, d and i calls
        // are dropped while w and e are written.
        if (logPriority <= priority) {
            LoggerWriter.getInstance().write(priority, tag, info);
        }
    }

    /**
     * 采样
     */
    public static boolean trySample(int sample) {
        if (sample >= 100) {
            return (sTrySampleResult = true);
        } else {
            // A whole number from 1 to 10, since Math.random is always below 1.
            int wise = (int) (1 + Math.random() * 10);
            // True when sample times wise reaches 100. For sample 30 that needs a wise of 4 or
            // more, so about 7 in 10 calls pass; any sample below 10 always fails.
            if(1.0f*sample / 100 * wise >= 1) {
                sTrySampleResult  = true;
            } else {
                sTrySampleResult  = false;
            }
            return sTrySampleResult;
        }
    }

    /**
     * 启动抓log
     */
    public static void start(Context context) {
        SContext = new WeakReference<>(context);
        initBaseInfoCommonParam(context);
        LoggerService.getInstance().start(logMode == LOG_MODE_AUTO);
        UploadService.getInstance().start(uploadMode);
    }

    private static void initBaseInfoCommonParam(Context mContext) {
        if (mContext != null) {
            BaseInfo.device_resolution = AppUtils.getWindowResolution(mContext);
        }
    }

    /**
     * 结束抓log
     */
    public static void end() {
        LoggerService.getInstance().end();
        UploadService.getInstance().end();
    }

    public static void initDevieLoggerParams(
            String appversion,
            String deviceId,
            String deviceMac,
            String projectId) {

        // appversion keeps its previous value when the argument is empty, while the other three
        // fields are overwritten even with null.
        if (!TextUtils.isEmpty(appversion)) {
            BaseInfo.appversion = appversion;
        }

        BaseInfo.device_id = deviceId;
        BaseInfo.device_mac = deviceMac;
        BaseInfo.project_id = projectId;
    }

    public static void initUserLoggerParams(String uuid, String uname) {
        BaseInfo.uuid = uuid;
        BaseInfo.uname = uname;
    }
}
