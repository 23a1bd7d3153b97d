/*
 * Runnable that downloads one URL over HTTP into one local file, resuming from near the end of an
 * existing partial file. run handles cancellation and parameter checks and makes sure the file
 * exists, then doRun fetches the length, lets the listener veto it, and streams the body with a
 * Range request. A zero length or a failed transfer deletes the file and calls doRun again through
 * retry until retryCount passes MAX_RETRY_COUNT. canceled is volatile, so cancel can be called
 * from another thread, and downloadSize, leftSize and startTime feed the progress, speed and
 * time-left getters.
 */
package com.dalnorix.evs.download;

import android.text.TextUtils;

import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Description : 下载任务
 */
public class DownloadTask implements Runnable {
	public static final String TAG = "DownloadTask";
	public static final int KB = 1024;
	public static final int MB = 1024 * 1024;
	public static final int GB = 1024 * 1024 * 1024;
	private static final String GET_METHOD = "GET";
	/**
	 * Connect timeout of 10 s; read timeouts use ten times this value, which is 100 s.
	 */
	static int TIMEOUT_MILLIS = (int)(TimeUnit.SECONDS.toMillis(10));
    /**
     * Shared by all tasks and changed through DownloadConfig.setMaxRetryCount.
     */
    static int MAX_RETRY_COUNT = 3;

	private String taskId;
	private String url;
	private String filePath;
	private DownloadListener listener;
	private int retryCount = 0;
	/**
	 * Stays -1 until doRun stores the server length.
	 */
	private long fileSize = -1;
	private long downloadSize;
	/**
	 * Stays -1 until the first transfer begins, and getProgress reports 0 while it is -1.
	 */
	private long leftSize = -1;
	private volatile boolean canceled = false;
	private long startTime;

	public DownloadTask() {

	}


	@Override
	public void run() {
		if (canceled) {
			onCanceled();
			return;
		}
		onStart();
		// checkParamsError has already reported the specific error code.
		if (checkParamsError()) {
			return;
		}
		if (!prepareEnv()) {
			XulLog.d(TAG, "创建文件失败。");
			onError(DownloadListener.ERROR_CREATE_FILE, "create file error");
			return;
		}
		doRun();
	}

	private boolean prepareEnv() {
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	private boolean checkParamsError() {
		if (TextUtils.isEmpty(url)) {
			onError(DownloadListener.ERROR_URL_EMPTY, "download url is empty.");
			return true;
		}

		if (TextUtils.isEmpty(filePath)) {
			onError(DownloadListener.ERROR_FILE_PATH_EMPTY, "download file path is empty.");
			return true;
		}
		return false;
	}

	private void doRun() {
        // canRetry allows retryCount 0 through MAX_RETRY_COUNT, so with the default 3 a transfer
        // is attempted at most four times. After that, doRun returns without any listener
        // callback.
        if (!canRetry()) {
            XulLog.d(TAG, "retry count over.");
            return;
        }

		startTime = XulTime.currentTimeMillis();
		File targetFile = new File(filePath);
		if (!targetFile.exists()) {
			try {
				targetFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		long localFile = 0;
		if (targetFile.exists()) {
			localFile = calcFileBreakPoint(targetFile);
		}
		long length = getFileLength(url);
		if (canceled) {
			onCanceled();
			return;
		}
		// getFileLength gives 0 for a missing Content-Length header and for any connection
		// failure, so all of these cases delete the file and retry.
		if (length == 0) {
			onError(DownloadListener.ERROR_CONTENT_LENGTH, "file content length error.");
			deleteTempFile(targetFile);
			retry();
			return;
		}
		fileSize = length;
		// A listener veto ends the task here, without deleting the file or retrying.
		if (!onTouch(length)) {
            XulLog.d(TAG, "on touch file false, length = " + length);
			onError(DownloadListener.ERROR_CACHE_SIZE, "不能存放该文件");
			return;
		}
		// 断点不在有效范围内时从头下载
		if (localFile <= 0 || localFile >= length) {
			// A 6024-byte local file gives a breakpoint of 5000, which equals a 5000-byte length
			// and is therefore reset to 0.
			localFile = 0;
		}
		File file = downloadFile(url, targetFile, length, localFile);
		// null covers cancellation, an HTTP error, an I/O failure and a size mismatch;
		// downloadFile has already reported each one. All except cancellation then delete the file
		// and retry.
		if (file == null) {
			if (canceled) {
				onCanceled();
			} else {
				deleteTempFile(targetFile);
				retry();
			}
		} else {
			onFinished(targetFile);
		}
	}

	private void deleteTempFile(File targetFile) {
		// Directories are left in place; any other path is deleted whether or not it exists.
		if (null != targetFile) {
			if (targetFile.exists() && targetFile.isDirectory()) {
				return;
			}
			targetFile.delete();
		}
	}

	/**
	 * Streams the response into localFile starting at byte loadFileSize. It returns localFile only
	 * when the final file length equals length; every other outcome reports onError or onCanceled
	 * itself and returns null.
	 */
	private File downloadFile(String fileUrl, File localFile, long length, long loadFileSize) {
		InputStream is = null;
		RandomAccessFile rf = null;
		try {
			URL url = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS * 10);
			conn.setRequestMethod(GET_METHOD);
			conn.setRequestProperty("user-agent", Thread.currentThread().getName());
			conn.setRequestProperty("accept", "*/*");
			// Range is always sent, as "bytes=0-" for a fresh start; a breakpoint of 3976 sends
			// "bytes=3976-".
			conn.setRequestProperty("Range", String.format("bytes=%s-", loadFileSize));
			conn.setRequestProperty("Icy-MetaData", "1");
			conn.setInstanceFollowRedirects(true);
			conn.connect();
			final int responseCode = conn.getResponseCode();
			if (responseCode != 200 && responseCode != 206) {
				String errMsg = "stream download get http code " + responseCode;
				XulLog.d(TAG, errMsg);
				conn.disconnect();
				onError(DownloadListener.ERROR_HTTP_CODE, errMsg);
				return null;
			}
			// A 200 reply carries the whole body, so writing starts again from byte 0.
			if (responseCode == 200) {
				loadFileSize = 0;
			}
			byte[] buffer = new byte[16 * KB];
			is = conn.getInputStream();
			rf = new RandomAccessFile(localFile, "rw");
			// Writing overwrites from the breakpoint onward, so the bytes held back by
			// calcFileBreakPoint are fetched again.
			if (loadFileSize > 0) {
				rf.seek(loadFileSize);
			}
			int size;
			// Both counters cover only this attempt. For example, length 5000 with breakpoint 3976
			// starts leftSize at 1024.
			downloadSize = 0;
			leftSize = length - loadFileSize;
			if (canceled) {
				onCanceled();
				return null;
			}
			while ((size = is.read(buffer)) != -1) {
				rf.write(buffer, 0, size);
				downloadSize += size;
				leftSize -= size;
				onProgress();
				// Cancellation is checked after every chunk, and a chunk is at most 16 KB.
				if (canceled) {
					onCanceled();
					return null;
				}
			}
			conn.disconnect();
			// The "rw" mode does not truncate the file, so a local file longer than length fails
			// this check as well.
			if (!checkFile(localFile, length)) {
				onError(DownloadListener.ERROR_FILE_VERIFICATION, "file verification error.");
				return null;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			onError(DownloadListener.ERROR_TIMEOUT, "file download timeout.");
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			onError(DownloadListener.ERROR_IOEXCEPTION, "file download IOException.");
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			onError(DownloadListener.ERROR_UNKOWN, "file download unknown error.");
			return null;
		} finally {
			// Both streams are closed on every path, including the early returns.
			close(is);
			close(rf);
		}
		return localFile;
	}

	/**
	 * Returns true only when the file's length equals the expected length; an open or read failure
	 * counts as a mismatch.
	 */
	private boolean checkFile(File localFile, long length) {

		RandomAccessFile rf = null;
		try {
			rf = new RandomAccessFile(localFile, "r");
			long localLength = rf.length();
			if (length == localLength) {
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(rf);
		}
		return false;
	}

	/**
	 * Reads only the Content-Length header from a fresh connection. The header text is parsed with
	 * 0 as the fallback, and any exception leaves the result at 0.
	 */
	private long getFileLength(String fileUrl) {
		URL url = null;
		long length = 0;
		try {
			url = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS * 10);
			String fileLength = conn.getHeaderField("Content-Length");
			conn.disconnect();
			length = XulUtils.tryParseLong(fileLength, 0);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * Resumes 1024 bytes before the current end, so those final bytes are downloaded again. A
	 * 5000-byte file gives 3976, and a 600-byte or empty file gives 0.
	 */
	private long calcFileBreakPoint(File localFile) {
		RandomAccessFile rf = null;
		try {
			rf = new RandomAccessFile(localFile, "rw");
			long length = rf.length();
			if (length > 0) {

				long loadStartPos;
				loadStartPos = Math.max(length - 1024, 0);

				return loadStartPos;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(rf);
		}
		return 0;
	}

	/**
	 * Closing failures are logged and not rethrown, so cleanup in finally blocks cannot throw.
	 */
	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void onStart() {
		if (null != listener) {
			listener.onStart(this);
		}
	}

	/**
	 * Without a listener, every length is accepted.
	 */
	private boolean onTouch(long length) {
		if (null != listener) {
			return listener.onTouch(this, length);
		} else {
			return true;
		}
	}

	private void onError(int code, String errMsg) {
		if (null != listener) {
			listener.onError(this, code, errMsg);
		}
	}

	private void onProgress() {
		if (null != listener) {
			listener.onProgress(this);
		}
	}

	private void onFinished(File outputFile) {
		if (null != listener) {
			listener.onFinished(this, outputFile);
		}
	}

	private void onCanceled() {
		if (null != listener) {
			listener.onCanceled(this);
		}
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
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

	public DownloadListener getListener() {
		return listener;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Asks the task to stop: it ends with onCanceled at its next check, at the latest after the
	 * current chunk.
	 */
	public void cancel() {
		canceled = true;
	}

	public boolean canRetry() {
		return retryCount <= MAX_RETRY_COUNT;
	}

	/**
	 * Retries by calling doRun again on the same thread, so each attempt adds a stack frame.
	 */
	private void retry() {
	    retryCount = retryCount + 1;
		doRun();
	}

	public String getSize() {
		return getDataSize(fileSize);
	}

	/**
	 * Chooses the largest unit below the size. 1536 gives 1.5, formatted as "1.50 KB"; sizes under
	 * 1024 print the raw double, such as "512.0 B", and a fileSize of -1 gives "-1.0 B".
	 */
	private String getDataSize(double size) {
		DecimalFormat df = new DecimalFormat("####.00");

		if (size < KB) {
			return size + " B";
		} else if (size < MB) {
			size = size / KB;
			return df.format(size) + " KB";
		} else if (size < GB) {
			size = size / KB / KB;
			return df.format(size) + " MB";
		} else if (size >= GB) {
			size = size / KB / KB / KB;
			return df.format(size) + " GB";
		} else {
			return "";
		}
	}

	public String getSpeed() {
		// Bytes of this attempt in KB, divided by elapsed milliseconds and multiplied by 1000. For
		// example, 2048000 bytes in 2000 ms gives 2000 / 2000 × 1000 = 1000.0 KB/s.
		float result = downloadSize * 1.f / KB / (XulTime.currentTimeMillis() - startTime) * 1000;
		if (result <= 0) {
			return "0 KB/s";
		}
		return String.format("%.1f KB/s", result);
	}

	public String getLeftTime() {
		long leftTime = 0;
		// leftTime first holds bytes per millisecond from integer division, then the remaining
		// milliseconds; a rate under 1 byte/ms shows "99:59:59". For example, 2048000 bytes in
		// 2000 ms gives 1024 B/ms, and 1048576 bytes left gives 1024 ms, shown as "00:00:01".
		leftTime = downloadSize / (XulTime.currentTimeMillis() - startTime);
		if (leftTime <= 0) {
			return "99:59:59";
		} else {
			leftTime = leftSize / leftTime;
		}
		long h = leftTime / (60 * 60 * 1000);
		long m = (leftTime % (60 * 60 * 1000)) / (60 * 1000);
		long s = (leftTime % (60 * 1000)) / 1000;
		return String.format("%02d:%02d:%02d", h, m, s);
	}

	public int getProgress() {
		if (fileSize == 0 || leftSize == -1) {
			return 0;
		}
		// Percent of the whole file still missing, subtracted from 100. fileSize 5000 with
		// leftSize 1024 gives 100 − 20.48 = 79.52, truncated to 79, so a resumed download starts
		// at the share it already holds.
		int progress = (int) (100 - (leftSize * 1.f / fileSize * 100));
		return progress;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		DownloadTask that = (DownloadTask) o;

		// Two tasks are equal when their taskId and filePath match, whatever their url; hashCode
		// uses the same two fields.
		return StringUtils.equals(taskId, that.taskId) && StringUtils.equals(filePath, that.filePath);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new String[]{taskId, filePath});
	}

	@Override
	public String toString() {
		return "DownloadTask{" +
				"taskId='" + taskId + '\'' +
				", url='" + url + '\'' +
				", filePath='" + filePath + '\'' +
				'}';
	}
}
