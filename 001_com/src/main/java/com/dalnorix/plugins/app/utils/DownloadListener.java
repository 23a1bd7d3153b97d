/*
 * Callbacks for a DownloadTask's lifecycle: start, stop, error with a code, success, and progress
 * as a float.
 */
package com.dalnorix.plugins.app.utils;

public interface DownloadListener {
    void onStart(DownloadTask task);

    void onStop(DownloadTask task);

    void onError(DownloadTask task, int errCode);

    void onSuccess(DownloadTask task);

    void onProgress(DownloadTask task, float progress);
}
