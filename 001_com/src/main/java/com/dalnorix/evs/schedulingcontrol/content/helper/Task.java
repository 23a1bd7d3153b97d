/*
 * Holds one download's URL, target path, video id, timings, content length and retry count as a
 * LitePal entity, so its state can be stored in the database. The static date format and the
 * listener are excluded from the table. The downloader fills in the timing fields, bumps the retry
 * count on errors and calls save. save inserts a row for a new videoId or updates the existing row
 * with the same videoId. The nested DownloadListener supplies no-op callbacks that a caller
 * overrides to follow a download or stop it before it starts.
 */
package com.dalnorix.evs.schedulingcontrol.content.helper;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * 任务实体保存到 litepal 数据库里
 * <p>
 */
public class Task extends DataSupport {
    /**
     * Shared by every instance through formatTime; marked as ignored so LitePal stores no column
     * for it.
     */
    @Column(ignore = true)
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    private String url;
    private String filePath;
    /**
     * Unique in the table; save also uses it as the lookup key that decides between insert and
     * update.
     */
    @Column(unique = true)
    private String videoId;
    private long taskCreateTime;
    /**
     * The downloader fills this and endTime with System.currentTimeMillis values, so they are
     * epoch milliseconds.
     */
    private long startTime;
    private long endTime;
    private long downloadTimeLength;
    private long contentLength;
    private int retryCount;
    private int lastAccessTime;

    @Column(ignore = true)
    private DownloadListener listener;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTaskCreateTime() {
        return taskCreateTime;
    }

    public void setTaskCreateTime(long taskCreateTime) {
        this.taskCreateTime = taskCreateTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Also derives the duration from startTime, so setStartTime must be called first: start 1000
     * and end 4500 store 3500.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
        setDownloadTimeLength(endTime - startTime);
    }

    public long getDownloadTimeLength() {
        return downloadTimeLength;
    }

    public void setDownloadTimeLength(long downloadTimeLength) {
        this.downloadTimeLength = downloadTimeLength;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Adds one; the downloader calls it before each retry and drops the task once the count passes
     * 3.
     */
    public void retryCount() {
        retryCount += 1;
    }

    public int getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(int lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    /**
     * lastAccessTime and the listener are not included.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Task:\n");
        sb.append("videoId:").append(videoId).append('\n');
        sb.append("url:").append(url).append('\n');
        sb.append("filePath:").append(filePath).append('\n');
        sb.append("taskCreateTime:").append(formatTime(taskCreateTime)).append('\n');
        sb.append("startTime:").append(formatTime(startTime)).append('\n');
        sb.append("endTime:").append(formatTime(endTime)).append('\n');
        sb.append("downloadTimeLength:").append(downloadTimeLength).append('\n');
        sb.append("contentLength:").append(contentLength).append('\n');
        sb.append("retryCount:").append(retryCount).append('\n');
        return sb.toString();
    }

    private String formatTime(long time) {
        return format.format(new Date(time));
    }

    @Override
    public boolean save() {
        boolean ret = false;
        if (!TextUtils.isEmpty(videoId)) {
            List<Task> taskList = DataSupport.where("videoid=?", videoId).find(Task.class);
            if (taskList == null || taskList.isEmpty()) {
                ret = super.save();
            } else {
                try {
                    Task task = taskList.get(0);
                    update(task.getBaseObjId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ret = true;
            }
        }
        return ret;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public DownloadListener getListener() {
        return listener;
    }

    /**
     * Every callback defaults to doing nothing, so subclasses override only what they need.
     */
    public static abstract class DownloadListener {
        /**
         * 下载文件开始
         */
        public void onStart(Task task) {

        }

        /**
         * 下载进度
         *
         * @param percent 百分比
         */
        public void onProgress(Task task, int percent) {

        }

        /**
         * 下载文件结束
         */
        public void onFinished(Task task) {

        }

        /**
         * 判断缓存文件是否合法，返回 false 时不再下载，直接保存到数据库
         *
         * @param contentLength
         * @return
         */
        public boolean onCacheFile(Task task, long contentLength) {
            // The default true lets the download proceed; false makes the downloader save the task
            // and stop without downloading.
            return true;
        }
    }
}
