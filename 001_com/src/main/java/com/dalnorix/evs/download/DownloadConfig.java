/*
 * Sets the retry limit shared by every DownloadTask; values outside 0 to 100 are only logged and
 * ignored.
 */
package com.dalnorix.evs.download;

import com.dalnorix.xulapp.utils.XulLog;

public class DownloadConfig {
    public static final String TAG = "DownloadConfig";

    /**
     * 设置下载失败重试次数，下载中断没有网络之类的，默认重试3次。
     */
    public static final void setMaxRetryCount(int count) {
        if (count < 0 || count > 100) {
            XulLog.d(TAG, "count must be 0 ~ 100");
            return;
        }
        DownloadTask.MAX_RETRY_COUNT = count;
    }
}
