/*
 * No-op DownloadListener with an empty body for each of the five callbacks, so a subclass
 * overrides only the events it needs.
 */
package com.dalnorix.plugins.app.utils;

public class DefaultDownloadLister implements DownloadListener {
    @Override
    public void onStart(DownloadTask task) {
    }

    @Override
    public void onStop(DownloadTask task) {

    }

    @Override
    public void onError(DownloadTask task, int errCode) {

    }

    @Override
    public void onSuccess(DownloadTask task) {

    }

    @Override
    public void onProgress(DownloadTask task, float progress) {

    }
}
