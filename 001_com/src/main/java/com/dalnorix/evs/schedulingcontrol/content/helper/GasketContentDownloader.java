/*
 * Downloads gasket videos one job at a time on a private single-thread executor. Each `addTask`
 * job skips ids that `GasketVideosCache` already reports ready, asks it for a temp file and hands
 * a `DownloadTask` to `StreamFileDownloader`. All tasks share one listener. When a download
 * finishes, that listener passes the temp file back to `GasketVideosCache.enableTempFile`, so the
 * cache and the downloader meet only through that temp file.
 */
package com.dalnorix.evs.schedulingcontrol.content.helper;

import android.text.TextUtils;

import com.dalnorix.evs.download.DownloadHelper;
import com.dalnorix.evs.download.DownloadListener;
import com.dalnorix.evs.download.DownloadTask;
import com.dalnorix.evs.download.StreamFileDownloader;
import com.dalnorix.evs.schedulingcontrol.gaskets.cache.GasketVideosCache;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 片源下载管理器
 * 目标播放资源下载完成后，启用下载的临时文件
 */
public enum  GasketContentDownloader {
	INSTANCE;
	public static final String TAG = "GasketContentDownloader";

	private GasketContentDownloader() {
	}

	/**
	 * One worker thread runs the ready check and task creation of each `addTask` call in
	 * submission order, so jobs never overlap.
	 */
	private ExecutorService service = Executors.newSingleThreadExecutor();
	/**
	 * Shared by every task created here: it logs start and errors and routes completion to
	 * `onDownloadFinished`.
	 */
	private DownloadListener listener = new DownloadListener() {
		@Override
		public void onStart(DownloadTask task) {
			super.onStart(task);
			XulLog.d(TAG, task.getTaskId() + " start download...");
		}

		@Override
		public boolean onTouch(DownloadTask task, long fileLength) {
			// Answers true for every task whatever `fileLength` is reported.
			return true;
		}

		@Override
		public void onError(DownloadTask task, int errorCode, String errMsg) {
			super.onError(task, errorCode, errMsg);
			XulLog.e(TAG, "download " + task.getTaskId() + " error, code: " + errorCode + " errMsg: " + errMsg);
		}

		@Override
		public void onFinished(DownloadTask task, File tmpFile) {
			super.onFinished(task, tmpFile);
			// Only completion promotes the temp file; an error leaves it as it is.
			onDownloadFinished(task, tmpFile);
		}
	};

	public void addTask(final String videoId, final String url) {
		service.submit(new Runnable() {
			@Override
			public void run() {
				try {
					String videoName;
					// An id already ready ends the job with no download started.
					boolean ready = GasketVideosCache.checkReady(videoId);
					if (ready) {
						XulLog.d(TAG, "已经下载，取消任务。");
					} else {
						File tempFile = GasketVideosCache.getTempFile(videoId);
						// The assignment inside the condition fills `videoName` with the temp
						// file's absolute path. A null file or an empty path aborts before a task
						// is made.
						if (tempFile == null || TextUtils.isEmpty(videoName = tempFile.getAbsolutePath())) {
							XulLog.e(TAG, "下载文件路径为空");
							return;
						}
						if (TextUtils.isEmpty(url)) {
							XulLog.e(TAG, "下载地址不存在");
							return;
						}
						DownloadTask task = DownloadHelper.createTask(videoId, url, videoName, listener);
						StreamFileDownloader.INSTANCE.addTask(task);
					}
				} catch (IOException e) {
					// An `IOException` from the cache lookups is printed and the job ends without
					// a retry.
					e.printStackTrace();
				}
			}
		});
	}

	private void onDownloadFinished(DownloadTask task, File tempFile) {
		GasketVideosCache.enableTempFile(tempFile);
	}
}
