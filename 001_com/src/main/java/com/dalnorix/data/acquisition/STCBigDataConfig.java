package com.dalnorix.data.acquisition;

import com.dalnorix.data.acquisition.manager2.TaskExecutor;
import com.dalnorix.data.acquisition.util.AppContext;

/**
 * Holds the SDK's tunable settings as static fields, with getters and range-checked setters. Most
 * setters check their argument and then post a small Runnable to the TaskExecutor singleton, and
 * that Runnable writes the package-private field. A getter called right after such a setter can
 * therefore still return the old value. setReportUrl writes its field at once and also posts a
 * task, and setHeartCloseWhenBackground writes directly. The region, location and platform setters
 * post tasks that edit the engine's BaseInitData rather than a field here.
 */
public class STCBigDataConfig {
    /**
     * SDK版本信息
     */
    public static final String SDK_VERSION = "v2.5.0";
    /**
     * 上报的地址（客户端引入SDK时需要换成自己的服务器接口地址）
     */
    private static String REPORT_URL = "";

    /**
     * 网络请求的超时时长 单位(秒)
     */

    static int DEFAULT_TIMEOUT = 20;
    /**
     * 网络请求在异常时的重试次数 （包含出错时）
     */

    static int DEFAULT_RETRY_TIME = 2;


    /**
     * 是否是debug模式
     */

    static boolean DEBUG = true;
    /**
     * 心跳间隔时间 单位(秒)
     */
    static int DEFAULT_HEARTBEAT_CYCLE = 60;
    /**
     * 默认线程池单个个线程
     */

    static int DEFAULT_THREAD_POOL_SIZE = 1;

    /**
     * 默认sessionId 的持续时间(维护刷新机制)
     * 单位(秒)
     */
    private static int DEFAULT_SESSION_ID_REFRESH_TIME = 30 * 60;
    /**
     * 默认用户请求行为集合的加载数量 小于该数量则需要重新加载(维护刷新机制)
     */
    private static int DEFAULT_USER_BEHAVIOR_LIST_MAX_COUNT = 1;

    /**
     * 默认情况下，开启上报功能
     */
    static boolean REPORT = true;
    /**
     * 默认请求队列的大小
     */
    private static int DEFAULT_QUEEN_LENGTH = 50;

    /**
     * 在应用进入后台是否关闭心跳
     */
    private static boolean HEART_CLOSE_WHEN_BACKGROUND = true;

    public static int getThreadPoolSize() {
        return DEFAULT_THREAD_POOL_SIZE;
    }

    /**
     * Sizes outside 1..50 are ignored. An accepted size reaches DEFAULT_THREAD_POOL_SIZE only once
     * the posted task runs.
     */
    private static void setThreadPoolSize(int threadPoolSize) {
        if (threadPoolSize < 1 || threadPoolSize > 50)
            return;
        TaskExecutor.getInstance().execute(new SetThreadPoolSizeTask(threadPoolSize));
    }

    public static int getTimeOutInterval() {
        return DEFAULT_TIMEOUT;
    }

    public static void setTimeOutInterval(int timeOutInterval) {
        if (timeOutInterval < 1 || timeOutInterval > 60)
            return;
        TaskExecutor.getInstance().execute(new SetTimeOutTask(timeOutInterval));
    }

    public static int getRetryTime() {
        return DEFAULT_RETRY_TIME;
    }

    /**
     * Zero is a valid retry count. -1 or 11 return without any change.
     */
    public static void setRetryTime(int retryTime) {
        if (retryTime < 0 || retryTime > 10)
            return;
        TaskExecutor.getInstance().execute(new SetRetryTimeTask(retryTime));
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static void setDebug(boolean debug) {
        TaskExecutor.getInstance().execute(new SetDebugTask(debug));
    }

    public static int getHeartTime() {
        return DEFAULT_HEARTBEAT_CYCLE;
    }

    public static void setHeartTime(int heartbeatCycle) {
        // Both bounds are inclusive: 30 and 600 are accepted, while 29 or 601 leave the 60-second
        // default.
        if (heartbeatCycle < 30 || heartbeatCycle > 600)
            return;
        TaskExecutor.getInstance().execute(new SetHeartTimeTask(heartbeatCycle));
    }

    public static String getReportUrl() {
        return REPORT_URL;
    }

    public static void setReportUrl(String reportUrl) {
        // REPORT_URL is set synchronously, so getReportUrl sees the new value at once. The REPORT
        // flag and ReportUrlConfig change only when SetReportUrlTask runs.
        REPORT_URL = reportUrl;
        TaskExecutor.getInstance().execute(new SetReportUrlTask(reportUrl));
    }

    public static int getDefaultSessionIdRefreshTime() {
        return DEFAULT_SESSION_ID_REFRESH_TIME;
    }


    public static int getDefaultUserBehaviorListMaxCount() {
        return DEFAULT_USER_BEHAVIOR_LIST_MAX_COUNT;
    }

    public static boolean isREPORT() {
        //如果没初始化，统一不进行上报
        return REPORT && AppContext.isInitialized();
    }

    public static void setREPORT(boolean REPORT) {
        TaskExecutor.getInstance().execute(new SetReportTask(REPORT));
    }

    /**
     * 客户端有区域信息变化时,及时修改区域信息
     */
    public static void setRegionCode(final String region_code) {
        // The task edits the engine's init data only after init and only when that data is a
        // BaseInitData. Otherwise it logs an error and the value is dropped.
        TaskExecutor.getInstance().execute(new SetRegionCodeTask(region_code));
    }

    /**
     * 更新用户相关地址信息
     */
    public static void setLocation(String province, String city) {
        TaskExecutor.getInstance().execute(new SetLocationTask(province, city));
    }

    public static void setPlatformId(String platformId) {
        TaskExecutor.getInstance().execute(new SetPlatformIdTask(platformId));
    }

    public static int getDefaultQueenLength() {
        return DEFAULT_QUEEN_LENGTH;
    }

    public static boolean isHeartCloseWhenBackground() {
        return HEART_CLOSE_WHEN_BACKGROUND;
    }

    /**
     * Unlike the other setters, this one takes effect immediately, with no TaskExecutor and no
     * check on the value.
     */
    public static void setHeartCloseWhenBackground(boolean heartCloseWhenBackground) {
        HEART_CLOSE_WHEN_BACKGROUND = heartCloseWhenBackground;
    }
}
