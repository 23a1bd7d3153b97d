package com.dalnorix.evs.schedulingcontrol.content.helper;

import android.text.TextUtils;

import com.dalnorix.evs.download.DownloadHelper;
import com.dalnorix.evs.download.DownloadListener;
import com.dalnorix.evs.download.DownloadTask;
import com.dalnorix.evs.download.StreamFileDownloader;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleContentManager;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads schedule videos into the video cache by id. The queue and workers are
 * StreamFileDownloader's (whose log tag is this class's name); this adds the id-to-task step.
 */
public enum ScheduleContentDownloader {
    INSTANCE;
    public static final String TAG = StreamFileDownloader.TAG;

    /**
     * One thread, so URL lookups (which may block on the provider) run in order off the caller's
     * thread.
     */
    private final ExecutorService service = Executors.newSingleThreadExecutor();
    private final DownloadListener listener = new DownloadListener() {
        @Override
        public boolean onTouch(DownloadTask task, long length) {
            // The file must fit the cache's limits; checkFileSpaceBlocking frees room if it can.
            return length <= VideoCacheHelper.SINGLE_FILE_MAX_SIZE
                    && VideoCacheHelper.INSTANCE.checkFileSpaceBlocking(length);
        }

        @Override
        public void onError(DownloadTask task, int code, String errMsg) {
            XulLog.e(TAG, "download " + task.getTaskId() + " error, code: " + code + " errMsg: " + errMsg);
        }

        @Override
        public void onFinished(DownloadTask task, File tempFile) {
            // The temp file becomes the cached video.
            VideoCacheHelper.INSTANCE.onDownloadFinished(tempFile);
        }
    };

    /**
     * Starts the download workers and posts the current list, so a page that just opened shows it.
     */
    public void init() {
        StreamFileDownloader.INSTANCE.postDownloadingList();
    }

    /**
     * Returns at once. A video already cached is skipped, and one without a play URL or temp file
     * is dropped with a log line.
     */
    public void addTask(final String videoId) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                if (VideoCacheHelper.INSTANCE.checkValidById(videoId)) {
                    XulLog.d(TAG, videoId + " 已经下载，取消任务。");
                    return;
                }
                // A stored play path first, then a fetched one.
                String url = ScheduleContentManager.INSTANCE.getPath(videoId);
                if (TextUtils.isEmpty(url)) {
                    url = ScheduleContentManager.INSTANCE.fetchPlayUrl(videoId);
                }
                File tempFile = VideoCacheHelper.INSTANCE.getVideoTempFile(videoId);
                if (TextUtils.isEmpty(url) || tempFile == null) {
                    XulLog.e(TAG, videoId + " 下载地址或文件路径为空");
                    return;
                }
                StreamFileDownloader.INSTANCE.addTask(DownloadHelper.createTask(videoId, url, tempFile.getAbsolutePath(), listener));
            }
        });
    }

    public List<DownloadTask> getDownloadingList() {
        return StreamFileDownloader.INSTANCE.getDownloadingList();
    }
}
