/*
 * Callback base class for DownloadTask, with empty or accepting defaults so subclasses override
 * only what they need; the ERROR_ codes are what onError receives.
 */
package com.dalnorix.evs.download;

import java.io.File;

/**
 * Description : 下载监听器，提供下载过程中的状态回调
 */
public abstract class DownloadListener {
    public static final int ERROR_UNKOWN = 0;
    public static final int ERROR_CONTENT_LENGTH = 1;
    public static final int ERROR_HTTP_CODE = 2;
    public static final int ERROR_FILE_VERIFICATION = 3;
    public static final int ERROR_TIMEOUT = 4;
    public static final int ERROR_IOEXCEPTION = 5;
    public static final int ERROR_URL_EMPTY = 6;
    public static final int ERROR_FILE_PATH_EMPTY = 7;
    public static final int ERROR_CREATE_FILE = 8;
    public static final int ERROR_CACHE_SIZE = 9;

    /**
     * 下载开始回调
     */
    public void onStart(DownloadTask task) {

    }

    /**
     * Receives the server-reported length before any bytes are written. Returning false ends the
     * task with ERROR_CACHE_SIZE and no retry; the default accepts every length.
     */
    public boolean onTouch(DownloadTask task, long length) {
        return true;
    }

    /**
     * Called after each chunk is written; task.getProgress() gives the percent done.
     */
    public void onProgress(DownloadTask task) {

    }

    /**
     * 下载失败回调
     */
    public void onError(DownloadTask task, int code, String errMsg) {

    }

    /**
     * 下载完成回调
     */
    public void onFinished(DownloadTask task, File outputFile) {

    }

    /**
     * 下载取消回调
     */
    public void onCanceled(DownloadTask task) {

    }

}
