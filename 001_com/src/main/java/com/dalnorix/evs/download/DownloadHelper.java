package com.dalnorix.evs.download;

import android.text.TextUtils;

/**
 * Description : 下载助手类
 */
public class DownloadHelper {

    /**
     * 创建下载任务
     * @param taskId 任务ID
     * @param url 下载URL
     * @param filePath 文件保存路径
     * @param listener 下载监听器
     */
    public static synchronized DownloadTask createTask(String taskId, String url, String filePath, DownloadListener listener) {

        // Only url and filePath are required; taskId and listener may be null. The task is
        // returned without being started, and the caller must run it.
        if (TextUtils.isEmpty(url)
                || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("url or file path must be not null.");
        }
        DownloadTask task = new DownloadTask();
        task.setTaskId(taskId);
        task.setUrl(url);
        task.setFilePath(filePath);
        task.setListener(listener);
        return task;
    }
}
