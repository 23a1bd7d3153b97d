/*
 * Downloads files over HTTP or HTTPS into local files, one task at a time, on a single background
 * thread that starts when the enum singleton is first used. Callers queue Task objects with
 * addTask or addTaskAtFirst, and the worker blocks in getDownloadTask until one arrives. runTask
 * then fetches the content length, asks the task's listener whether to proceed, resumes from any
 * partial file and streams the body, with an optional speed cap. Failures either drop the task or
 * retry it by calling runTask again, up to a retry limit. Each outcome is reported through the
 * task's listener and persisted with Task.save.
 */
package com.dalnorix.evs.schedulingcontrol.content.helper;

import android.text.TextUtils;
import android.util.Log;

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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 下载文件
 * 下载速率控制
 * 任务优先级控制
 * 下载文件分大小进度控制
 * <p>
 * 上层应用避免重复添加
 *
 */
public enum StreamFileDownloaderV3 {
    /**
     * The constructor runs once, when INSTANCE is first touched, and that starts the download
     * thread.
     */
    INSTANCE;
    public static final String WORKER_NAME = "Stream file downloader.";
    public static final String GET_METHOD = "GET";

    /**
     * Stays null if the context cannot be created or initialised; supportHttps then leaves the
     * connection's own socket factory in place.
     */
    private static SSLContext _sslCtx = null;

    static {
        try {
            _sslCtx = SSLContext.getInstance("SSL");
            _sslCtx.init(null, new TrustManager[]{new AcceptAllTrustManager()}, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by every HTTPS connection that supportHttps configures.
     */
    static AcceptAllHostnameVerifier _hostVerifier = new AcceptAllHostnameVerifier();
    /**
     * Verification is passed to the platform's default hostname verifier, so the result is
     * whatever that verifier decides.
     */
    private static class AcceptAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    }

    /**
     * Wraps the first X509TrustManager produced by the default TrustManagerFactory and forwards
     * every certificate check to it.
     */
    public static class AcceptAllTrustManager implements X509TrustManager, TrustManager {
        private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

        /**
         * Initialising the factory with a null KeyStore makes it use the system's default trusted
         * certificates; null is returned if no X509 manager is found or creation fails.
         */
        private static X509TrustManager findDefaultTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Turns a missing default manager into a CertificateException, so every check fails rather
         * than passes when no default exists.
         */
        private X509TrustManager requireDefault() throws CertificateException {
            if (defaultTrustManager == null) {
                throw new CertificateException("No default trust manager available");
            }
            return defaultTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            requireDefault().checkClientTrusted(chain, authType);
        }

        /**
         * Uses the leaf certificate's public key algorithm as the auth type; a null or empty
         * chain, or any rejection, gives false.
         */
        public boolean isServerTrusted(X509Certificate[] cert) {
            if (cert == null || cert.length == 0) {
                return false;
            }
            try {
                checkServerTrusted(cert, cert[0].getPublicKey().getAlgorithm());
                return true;
            } catch (CertificateException e) {
                return false;
            }
        }

        public boolean isClientTrusted(X509Certificate[] cert) {
            if (cert == null || cert.length == 0) {
                return false;
            }
            try {
                checkClientTrusted(cert, cert[0].getPublicKey().getAlgorithm());
                return true;
            } catch (CertificateException e) {
                return false;
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            requireDefault().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // With no default manager, no issuers are advertised.
            return defaultTrustManager != null ? defaultTrustManager.getAcceptedIssuers() : new X509Certificate[0];
        }
    }

    /**
     * 5000 ms; the connect timeout uses it directly and the read timeout uses ten times it, 50000
     * ms.
     */
    public static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);
    public static final String TAG = "StreamFileDownloaderV2";

    private static final int KB = 1024;
    /**
     * runTask drops a task once its count exceeds 3, so a task starting at 0 gets the first
     * attempt plus at most three retries counted by onError.
     */
    private static final int RETRY_COUNT_LIMIT = 3;

    /**
     * Read by the worker thread in speedLimit for every buffer it writes; changed through
     * enableSpeedLimit.
     */
    private boolean speedLimit = false;
    private boolean exitFlag = false;

    /**
     * Loops until shutdown: it blocks for the next task, runs it to completion on this thread
     * (including any retries), then pauses 20 ms. If the thread is interrupted while waiting,
     * getDownloadTask restores the flag and returns null, and the following sleep throws at once,
     * which breaks the loop.
     */
    private Runnable worker = new Runnable() {
        @Override
        public void run() {
            while (!exitFlag) {
                Task task = getDownloadTask();
                if (task != null)
                    runTask(task);
                try {
                    TimeUnit.MILLISECONDS.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    };
    private Thread downloader = new Thread(worker, WORKER_NAME);

    /**
     * Serves as both the queue and the monitor: every access happens under synchronized on this
     * list, and notify wakes the worker waiting in getDownloadTask.
     */
    private List<Task> downloadList = new ArrayList<>();

    StreamFileDownloaderV3() {
        downloader.start();
    }

    /**
     * Setting the flag alone would not end a worker blocked in wait, so the interrupt is what
     * wakes it.
     */
    public void shutdown() {
        exitFlag = true;
        downloader.interrupt();
    }

    /**
     * Appends to the tail, so tasks run in insertion order; null is ignored and duplicates are not
     * filtered.
     */
    public void addTask(Task task) {
        if (task != null) {
            synchronized (downloadList) {
                downloadList.add(task);
                downloadList.notify();
            }
        }
    }

    /**
     * Index 0 makes this task the next one the worker removes, ahead of everything already queued.
     */
    public void addTaskAtFirst(Task task) {
        synchronized (downloadList) {
            downloadList.add(0, task);
            downloadList.notify();
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock while the worker changes
     * the queue.
     */
    public List<Task> getDownloadList() {
        List<Task> tasks = new ArrayList<>();
        synchronized (downloadList) {
            tasks.addAll(downloadList);
        }

        return tasks;
    }

    /**
     * Shared by all tasks; onProcess uses it to emit at most one progress callback per second.
     */
    long lastPrintTime = System.currentTimeMillis();

    /**
     * Runs one attempt. Errors with NO_CONTENT_LENGTH or DOWNLOAD_ERROR re-enter this method
     * through onError after bumping the retry count. Retries therefore happen recursively on the
     * worker thread, before the next queued task is taken.
     */
    private void runTask(Task task) {
        if (task.getRetryCount() > RETRY_COUNT_LIMIT) {
            Log.d(TAG, "retry count greater than three times, drop this task.");
            return;
        }

        task.setStartTime(System.currentTimeMillis());

        onStart(task);

        String downloadUrl = task.getUrl();
        if (TextUtils.isEmpty(downloadUrl)) {
            onError(task, E.NO_URL);
            return;
        }

        long contentLength = fetchContentLength(downloadUrl);
        if (contentLength <= 0) {
            onError(task, E.NO_CONTENT_LENGTH);
            return;
        }

        // A listener returning false ends the task here: it is saved as it is, with no error
        // callback and no retry.
        boolean fileSizeValid = checkFileSizeValid(task, contentLength);
        if (!fileSizeValid) {
            task.save();
            return;
        }
        task.setContentLength(contentLength);

        File tempFile = new File(task.getFilePath());
        if (tempFile == null) {
            onError(task, E.NO_CACHE_FILE);
            task.save();
            return;
        }
        RandomAccessFile accessFile;
        try {
            accessFile = new RandomAccessFile(tempFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onError(task, E.NO_CACHE_FILE);
            task.save();
            return;
        }

        // Also leaves the file pointer where writing must begin.
        long startTime = calcDownloadRange(contentLength, accessFile);

        boolean downloadFinished = downloadFile(task, downloadUrl, accessFile, contentLength, startTime);

        close(accessFile);
        // On failure the partial file is deleted, so a retry finds an empty file and starts again
        // from byte 0.
        if (!downloadFinished) {
            tempFile.delete();
            onError(task, E.DOWNLOAD_ERROR);
            task.save();
            return;
        }

        task.setEndTime(System.currentTimeMillis());
        onDownloadFinished(task, tempFile);

    }

    private void onStart(Task task) {
        Task.DownloadListener listener = task.getListener();
        if (listener != null) {
            listener.onStart(task);
        }
    }

    /**
     * With no listener, the download always proceeds.
     */
    private boolean checkFileSizeValid(Task task, long contentLength) {
        Task.DownloadListener listener = task.getListener();
        if (listener != null) {
            return listener.onCacheFile(task, contentLength);
        }
        return true;
    }

    private void onDownloadFinished(Task task, File tempFile) {
        Task.DownloadListener listener = task.getListener();
        if (listener != null) {
            listener.onFinished(task);
        }

        Log.d(TAG, task.toString());
    }

    /**
     * Decides the resume offset from what is already on disk. An empty file starts at 0, and a
     * file longer than the remote content is truncated and restarted at 0. Otherwise the last KB
     * is discarded and fetched again: a 5000-byte file is cut to 3976 and writing resumes there,
     * while a 500-byte file gives max(-524, 0) = 0. A file exactly contentLength long still
     * downloads its last 1024 bytes again.
     */
    private long calcDownloadRange(long contentLength, RandomAccessFile accessFile) {
        try {
            long len = accessFile.length();
            if (len <= 0) {
                return 0;
            } else if (contentLength < len) {
                accessFile.writeBytes("");
                accessFile.setLength(0);
                return 0;
            } else {
                len = Math.max(len - KB, 0);
                accessFile.setLength(len);
                // 续传数据写在已有内容之后
                accessFile.seek(len);
                return len;
            }

        } catch (IOException e) {
            e.printStackTrace();
            try {
                accessFile.writeBytes("");
                accessFile.setLength(0);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Returns true only when the bytes written end exactly at contentLength; any other status, a
     * short or long body, or an IOException gives false.
     */
    private boolean downloadFile(Task task, String downloadUrl, RandomAccessFile accessFile, long contentLength, long _start) {
        try {
            byte[] buff = new byte[KB * 16];

            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS * 10);
            conn.setRequestMethod(GET_METHOD);
            conn.setRequestProperty("user-agent", "Stream file downloader.");
            conn.setRequestProperty("accept", "*/*");
            // Open-ended range from the resume offset, for example "bytes=3976-".
            conn.setRequestProperty("Range", String.format("bytes=%s-", _start));
            conn.setRequestProperty("Icy-MetaData", "1");
            conn.setInstanceFollowRedirects(true);

            supportHttps(conn);

            conn.connect();

            int responseCode = conn.getResponseCode();
            // Only 200 and 206 continue; any other status ends the attempt.
            if (responseCode != 200) {
                if (responseCode != 206) {
                    Log.d(TAG, "stream download get http code " + responseCode);
                    conn.disconnect();
                    return false;
                }
            }

            // A 200 reply carries the whole body, so writing starts again from byte 0.
            if (responseCode == 200) {
                _start = 0;
                accessFile.seek(_start);
            }
            // pos tracks the absolute file offset, so progress and the final length check include
            // the bytes already on disk.
            long pos = _start;

            InputStream inputStream = conn.getInputStream();
            int wLen;

            try {
                while ((wLen = inputStream.read(buff)) != -1) {
                    // With the limit on, each buffer of up to 16384 bytes is followed by a pause
                    // of at least 50 ms, which caps throughput near 327680 bytes per second.
                    speedLimit();
                    accessFile.write(buff, 0, wLen);
                    pos += wLen;

                    onProcess(task, contentLength, pos);
                }
            } finally {
                close(inputStream);
                conn.disconnect();
            }

            if (contentLength != pos) {
                return false;
            }
            return true;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // 网络超时
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An interrupt during the pause is logged and swallowed, so the read loop keeps going.
     */
    private void speedLimit() {
        if (speedLimit) {
            try {
                TimeUnit.MILLISECONDS.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reading a header field makes the connection send its default GET request. A missing, empty
     * or non-numeric Content-Length, or any IOException, yields 0, which runTask treats as
     * NO_CONTENT_LENGTH and retries.
     */
    private long fetchContentLength(String downloadUrl) {
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS * 10);
            supportHttps(conn);
            String contentLengthVal = conn.getHeaderField("Content-Length");
            conn.disconnect();

            long ret = 0;
            if (!TextUtils.isEmpty(contentLengthVal)) {
                try {
                    ret = Long.parseLong(contentLengthVal);
                } catch (Exception e) {
                    ret = 0;
                }
            }
            return ret;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            //网络超时
            e.printStackTrace();
        } catch (IOException e) {
            //网络异常
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Connections that are not HTTPS are left untouched.
     */
    private void supportHttps(HttpURLConnection conn) {
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection _conn = (HttpsURLConnection) conn;
            _conn.setHostnameVerifier(_hostVerifier);
            if (_sslCtx != null) {
                //对https链接做兼容，防止报错
                _conn.setSSLSocketFactory(_sslCtx.getSocketFactory());
            }
        }
    }

    /**
     * Blocks until a task is queued. An interrupt while waiting is logged, the interrupt flag is
     * restored and null is returned.
     */
    private Task getDownloadTask() {
        synchronized (downloadList) {
            while (downloadList.isEmpty()) {
                try {
                    downloadList.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return downloadList.remove(0);
        }
    }

    /**
     * 是否限速下载
     *
     * @param enable
     */
    public void enableSpeedLimit(boolean enable) {
        // Logs only when the value actually changes; the new value takes effect at the next buffer
        // written.
        if (enable != speedLimit) {
            speedLimit = enable;
            Log.d(TAG, "是否开始限速下载：" + speedLimit);
        }
    }

    /**
     * NO_TASK, NO_URL and NO_CACHE_FILE only log and return, which drops the task.
     * NO_CONTENT_LENGTH and DOWNLOAD_ERROR fall through, increment the retry count and run the
     * task again.
     */
    private void onError(Task task, int errorCode) {
        switch (errorCode) {
            case E.NO_TASK:
                // not found task
                Log.e(TAG, "not found task, drop...");
                return;
            case E.NO_URL:
                // no url error
                Log.e(TAG, "no url error.");
                return;
            case E.NO_CONTENT_LENGTH:
                // fetch content length error
                Log.e(TAG, "fetch content length error.");
                break;
            case E.NO_CACHE_FILE:
                // cache file error
                Log.e(TAG, "cache file error, drop...");
                return;
            case E.DOWNLOAD_ERROR:
                // download file error
                Log.e(TAG, "download file error.");
                break;
        }

        task.retryCount();
        runTask(task);
    }

    /**
     * Progress is an integer percent of contentLength, so pos 250 of 1000 gives 25. Reaching or
     * passing the end is only logged and never sent to onProgress. Other updates are sent only if
     * more than a second has passed since the last one and the percent is above 0.
     */
    private void onProcess(Task task, long contentLength, long pos) {
        if (contentLength <= pos) {
            Log.d(TAG, task.getVideoId() + " process 100");
        } else {
            long currentTime = System.currentTimeMillis();
            int process = (int) (100.0f * pos / contentLength);
            if (currentTime - lastPrintTime > TimeUnit.SECONDS.toMillis(1) && process > 0) {
                lastPrintTime = currentTime;
                onProgressChanged(task, process);
            }
        }
    }

    private void onProgressChanged(Task task, int percent) {
        Task.DownloadListener listener = task.getListener();
        if (listener != null) {
            listener.onProgress(task, percent);
        }
    }

    /**
     * Error codes passed to onError.
     */
    private class E {
        static final int NO_TASK = 1;
        static final int NO_URL = 2;
        static final int NO_CONTENT_LENGTH = 3;
        static final int NO_CACHE_FILE = 4;
        static final int DOWNLOAD_ERROR = 5;
    }
}
