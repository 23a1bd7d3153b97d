package com.dalnorix.data.acquisition.data2.report;

/**
 * 上报模块相应接口
 */
public interface ReportSink {
    /**
     * 提交一条消息到队列中进行上报
     * @param objects
     * @param clazz
     * @param isStoreFailedInfo
     */
    void report(Object objects, Class clazz, boolean isStoreFailedInfo);
}
