/*
 * Keeps one background thread that takes video download tasks from a queue and streams each file
 * into a temp cache file, resuming partial files with an HTTP Range request. addTask and
 * addTaskAtFirst put a Task on downloadList and notify the worker, which blocks in getDownloadTask
 * until a task arrives. runTask runs in this order: retry limit, cache check, wait for network,
 * URL lookup, size probe, space check, temp file, resume offset, download, hand-off to
 * VideoCacheHelper. Failures go through onError, which can call runTask again on the same thread.
 * pause, resume and enableSpeedLimit set flags that the read loop checks, and listeners get
 * progress and completion callbacks on the downloader thread.
 */
package com.dalnorix.evs.schedulingcontrol.content.helper;

import android.text.TextUtils;

import com.dalnorix.evs.App;
import com.dalnorix.evs.schedulingcontrol.base.NetworkTools;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleContentManager;
import com.dalnorix.evs.utils.NetTools;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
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
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public enum StreamFileDownloaderV2 {
    INSTANCE;
    public static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(3);
    public static final String GET_METHOD = "GET";
    public static final String TAG = "StreamFileDownloaderV2";
    public static final String WORKER_NAME = "Stream file downloader.";

    private static SSLContext _sslCtx = null;
    static AcceptAllHostnameVerifier _hostVerifier = null;

    static {
        try {
            // Passing null key and trust managers to init makes the context use the platform's
            // default managers; if this fails, _sslCtx stays non-null but uninitialised or null,
            // and supportHttps only applies it when non-null.
            _sslCtx = SSLContext.getInstance("SSL");
            _sslCtx.init(null, null, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        _hostVerifier = new AcceptAllHostnameVerifier();
    }

    public static class AcceptAllTrustManager implements TrustManager, X509TrustManager {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public boolean isServerTrusted(X509Certificate[] certs) {
            return true;
        }

        public boolean isClientTrusted(X509Certificate[] certs) {
            return true;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }
    }


    private static class AcceptAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Error codes for onError: NO_TASK and NO_CACHE_FILE drop the task, and the other three count
     * a retry and run the task again.
     */
    private class E {
        static final int NO_TASK = 1;
        static final int NO_URL = 2;
        static final int NO_CONTENT_LENGTH = 3;
        static final int NO_CACHE_FILE = 4;
        static final int DOWNLOAD_ERROR = 5;
    }

    private boolean speedLimit = false;
    /**
     * Copy-on-write lets listeners be added or removed while a callback loop is iterating, without
     * locking.
     */
    private List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private boolean paused = false;
    private Object lock = new Object();

    private boolean exitFlag = false;
    /**
     * Loops until exitFlag is set, pausing 20 ms between tasks; an interrupt during that sleep
     * ends the thread.
     */
    private Runnable worker = new Runnable() {

        @Override
        public void run() {
            while (!exitFlag) {
                Task task = getDownloadTask();
                if (task != null) {
                    runTask(task);
                }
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
    private List<Task> downloadList = new ArrayList<>();

    /**
     * Registration lets the message centre deliver onNetworkChanged; the thread starts here, so
     * the worker is running as soon as INSTANCE is first touched.
     */
    StreamFileDownloaderV2() {
        XulMessageCenter.getDefault().register(this);
        downloader.start();
    }

    public void shutdown() {
        // The interrupt wakes the worker from wait or sleep so it can see exitFlag and leave its
        // loop.
        exitFlag = true;
        downloader.interrupt();
    }

    public void addTask(String videoId) {
        // The downloadList monitor guards the queue; notify wakes the single worker that may be
        // waiting in getDownloadTask.
        synchronized (downloadList) {
            Task task = new Task();
            task.setTaskCreateTime(XulTime.currentTimeMillis());
            task.setVideoId(videoId);
            task.save();
            downloadList.add(task);
            downloadList.notify();
        }
    }

    /**
     * Inserts at index 0 so this task is the next one taken, and records the given file path
     * before the task runs.
     */
    public void addTaskAtFirst(String contentId, File file) {
        synchronized (downloadList) {
            Task task = new Task();
            task.setTaskCreateTime(XulTime.currentTimeMillis());
            task.setVideoId(contentId);
            task.setFilePath(file.getAbsolutePath());
            task.save();
            downloadList.add(0, task);
            downloadList.notify();
        }
    }

    /**
     * Runs on the worker thread and may recurse through onError; recursion stops once
     * getRetryCount() is above RETRY_COUNT_LIMIT or an error drops the task.
     */
    private void runTask(Task task) {
        if (task.getRetryCount() > RETRY_COUNT_LIMIT) {
            XulLog.d(TAG, "retry count greater than three times, drop this task.");
            task.save();
            return;
        }

        // If the cache already holds a valid file for this id, it records that file's path and
        // skips the download.
        if (skipRepetitionTask(task)) {
            XulLog.d(TAG, "repetition task, skip it.");
            File file = VideoCacheHelper.INSTANCE.getFile(task.getVideoId());
            if (file != null) {
                task.setFilePath(file.getAbsolutePath());
            }
            task.save();
            return;
        }
        // 没有网络，则等待网络恢复。
        while (!isNetworkConnected()) {
            XulLog.e(TAG, "network disconnected, wait...");
            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }

        task.setStartTime(XulTime.currentTimeMillis());
        if (!StringUtils.isNotEmpty(task.getVideoId())) {
            onError(task, E.NO_TASK);
            task.save();
            return;
        }

        String downloadUrl = fetchDownloadUrl(task.getVideoId());
        if (!StringUtils.isNotEmpty(downloadUrl)) {
            onError(task, E.NO_URL);
            task.save();
            return;
        }

        task.setUrl(downloadUrl);
        // A missing or unparseable Content-Length comes back as 0 and is handled here as
        // NO_CONTENT_LENGTH.
        long contentLength = fetchContentLength(downloadUrl);
        if (contentLength <= 0) {
            onError(task, E.NO_CONTENT_LENGTH);
            task.save();

            return;
        }

        // 文件过大，或者磁盘空间不足，则不下载。
        if (!checkFileSizeValid(contentLength)) {
            task.save();
            return;
        }

        task.setContentLength(contentLength);

        File cacheFile = VideoCacheHelper.INSTANCE.getVideoTempFile(task.getVideoId());
        if (cacheFile == null) {
            onError(task, E.NO_CACHE_FILE);
            task.save();

            return;
        }
        task.setFilePath(cacheFile.getAbsolutePath());

        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(cacheFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onError(task, E.NO_CACHE_FILE);
            task.save();
            return;
        }

        // The offset picks the resume point; a zero offset means a full download.
        long startLengthOffset = calcDownloadRange(contentLength, file);
        boolean ok = downloadFile(task, downloadUrl, file, contentLength, startLengthOffset);
        close(file);
        if (!ok) {
            // The temp file is deleted on failure, so a retry started by onError begins with an
            // empty file.
            cacheFile.delete();
            onError(task, E.DOWNLOAD_ERROR);
            task.save();
            return;
        }

        task.setEndTime(XulTime.currentTimeMillis());
        onDownloadFinished(task, cacheFile);
    }

    private boolean skipRepetitionTask(Task task) {
        String id = task.getVideoId();
        // 是否已经在缓存列表里面
        boolean exist = VideoCacheHelper.INSTANCE.checkValidById(id);
        return exist;
    }

    /**
     * Returns true only if the length is within SINGLE_FILE_MAX_SIZE and the blocking space check
     * passes; in each other case it logs and returns false.
     */
    private boolean checkFileSizeValid(long contentLength) {
        if (contentLength > VideoCacheHelper.SINGLE_FILE_MAX_SIZE) {
            XulLog.d(TAG, "文件大于 " + VideoCacheHelper.SINGLE_FILE_MAX_SIZE + "   取消下载。" + "file-size :" + contentLength);
        } else if (!VideoCacheHelper.INSTANCE.checkFileSpaceBlocking(contentLength)) { // 磁盘可用空间是否足够
            XulLog.e(TAG, "磁盘剩余空间不足 取消下载。");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Only when VideoCacheHelper accepts the temp file does it look up the final file by id, store
     * its path, save the task and notify listeners; otherwise it just logs the task.
     */
    private void onDownloadFinished(Task task, File cacheFile) {
        boolean ok = VideoCacheHelper.INSTANCE.onDownloadFinished(cacheFile);
        if (ok) {
            File file = VideoCacheHelper.INSTANCE.getFile(task.getVideoId());
            if (file == null) {
                return;
            }
            task.setFilePath(file.getAbsolutePath());
            task.save();
            onDownloadFinished(task);
        }

        XulLog.d(TAG, task);
    }

    /**
     * 计算开始下载范围
     */
    private long calcDownloadRange(long contentLength, RandomAccessFile file) {
        try {
            long length = file.length();
            if (length <= 0) {
                return 0;
            }
            // 超过文件大小重新下载
            if (contentLength < length) {
                file.writeBytes("");
                file.setLength(0);// 过长文件截断重新下载
                return 0;
            }

            long offset = Math.max(length - 1024, 0);
            file.setLength(offset);// 没有下载完成，减少本地可能无法写完的文件
            return offset;
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O error it tries to empty the file and falls through to return 0, so the
            // download starts over.
            try {
                file.writeBytes("");
                file.setLength(0);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return 0;
    }

    private boolean downloadFile(Task task, String downloadUrl, RandomAccessFile file, long contentLength, long start) {
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS * 10);
            con.setRequestMethod(GET_METHOD);
            con.setRequestProperty("user-agent", "Stream file downloader.");
            con.setRequestProperty("accept", "*/*");
            // Asks for bytes from start to the end; a 206 reply carries only that part.
            con.setRequestProperty("Range", String.format("bytes=%s-", start));
            con.setRequestProperty("Icy-MetaData", "1");
            con.setInstanceFollowRedirects(true);
            supportHttps(con);
            con.connect();
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                XulLog.d(TAG, "stream download get http code " + code);
                con.disconnect();
                return false;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                // An HTTP 200 means the server ignored the Range and sent the whole body, so
                // writing restarts at byte 0.
                start = 0;
            }
            // 从续传位置开始写入
            file.seek(start);
            int bufferLength = 1024 * 16;
            byte buffer[] = new byte[bufferLength];
            int len;
            long count;
            count = start;
            InputStream in = con.getInputStream();
            try {
                while ((len = in.read(buffer)) != -1) {
                    speedLimit();
                    file.write(buffer, 0, len);
                    count += len;
                    onProcess(task, contentLength, count);
                    checkPause();
                }
            } finally {
                close(in);
                con.disconnect();
            }
            // Succeeds only when the byte count reaches contentLength exactly: starting at 3976
            // with contentLength 10000, the server must send 6024 bytes.
            return contentLength == count;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Waits in 500 ms steps instead of relying on a notify; resume only clears the flag, so the
     * loop sees it within about half a second. Interrupts are logged and do not end the wait.
     */
    private void checkPause() {
        if (paused) {
            synchronized (lock) {
                while (paused) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sleeps one second after each read, so throughput is limited to about one buffer of up to 16
     * KiB per second.
     */
    private void speedLimit() {
        if (speedLimit) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getHeaderField opens the connection and sends the default GET without a Range header; any
     * failure returns 0.
     */
    private long fetchContentLength(String downloadUrl) {
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS * 10);
            supportHttps(con);
            String contentLength = con.getHeaderField("Content-Length");
            con.disconnect();

            return tryParseLong(contentLength, 0);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Only HTTPS connections get the shared context's socket factory; plain HTTP connections are
     * left as they are.
     */
    private void supportHttps(HttpURLConnection con) {
        if (con instanceof HttpsURLConnection) {
            HttpsURLConnection _con = (HttpsURLConnection) con;
            if (_sslCtx != null) {
                _con.setSSLSocketFactory(_sslCtx.getSocketFactory());
            }
        }
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as bad text, so a missing
     * header also gives defValue.
     */
    private long tryParseLong(String contentLength, long defValue) {
        try {
            defValue = Long.parseLong(contentLength);
        } catch (NumberFormatException e) {
            // ignore;
        }
        return defValue;
    }

    private String fetchDownloadUrl(String videoId) {

        // A stored play path is used first; fetchPlayUrl is called only when that lookup is empty.
        String path = ScheduleContentManager.INSTANCE.getPath(videoId); // 首先查询有没有缓存起来的播放地址
        if (TextUtils.isEmpty(path)) { // 没有去取的新的播放地址
            path = ScheduleContentManager.INSTANCE.fetchPlayUrl(videoId);
        }
        return path;
    }

    /**
     * Blocks until a task is queued and removes it from the head. An interrupt makes it return
     * null, and the worker loop then checks exitFlag.
     */
    private Task getDownloadTask() {
        synchronized (downloadList) {
            while (downloadList.isEmpty()) {
                try {
                    downloadList.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return downloadList.remove(0);
        }
    }

    public void enableSpeedLimit(boolean enable) {
        // Takes effect on the next read in downloadFile, including a download already running.
        if (enable != speedLimit) {
            speedLimit = enable;
        }
    }

    private void onError(Task task, int errCode) {
        // The first two cases return without retrying. The three cases that break continue to
        // retryCount() and a recursive runTask, so a task with a bad URL is tried again at once on
        // the same thread.
        switch (errCode) {
            case E.NO_TASK: {
                XulLog.e(TAG, "not found task, drop...");
                return;
            }

            case E.NO_CACHE_FILE: {
                XulLog.e(TAG, "cache file error, drop...");
                return;
            }

            case E.NO_URL: {
                XulLog.e(TAG, "no url error.");
                break;
            }

            case E.NO_CONTENT_LENGTH: {
                XulLog.e(TAG, "fetch content length error.");
                break;
            }

            case E.DOWNLOAD_ERROR: {
                XulLog.e(TAG, "download file error.");
                break;
            }

        }
        task.retryCount();
        runTask(task);

    }

    /**
     * 记录进度最后打印时间
     */
    long lastPrintTime = XulTime.currentTimeMillis();

    private void onProcess(Task task, long contentLength, long offset) {
        // At or past the full length it only logs 100; listeners hear of completion through
        // onFinished, not as progress 100.
        if (contentLength <= offset) {
            XulLog.d(TAG, task.getVideoId() + " process 100");
            return;
        }

        long time = XulTime.currentTimeMillis();

        // For example, offset 2500 of contentLength 10000 gives 25. Values under 1% become 0 and
        // are never sent.
        int process = (int) ((offset * 100.0f) / contentLength);

        // 控制每秒最多通知一次进度
        if (time - lastPrintTime > TimeUnit.SECONDS.toMillis(1) && process > 0) {
            lastPrintTime = time;
            onProgressChanged(task, process);
        }
    }

    private void onProgressChanged(Task task, int process) {
        // Null entries are skipped; callbacks run on the downloader thread, so a slow listener
        // slows the download.
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                listener.onProgress(task, process);
            }
        }
    }

    private void onDownloadFinished(Task task) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                listener.onFinished(task);
            }
        }
    }

    private boolean isNetworkConnected() {
        return NetTools.isNetworkConnected(App.getAppContext());
    }

    /**
     * Starts with the connectivity state at the time the singleton is created and is then updated
     * by onNetworkChanged.
     */
    private boolean available = NetTools.isNetworkConnected(App.getAppContext());

    /**
     * Called by the message centre for that tag after the constructor's register call.
     */
    @XulSubscriber(tag = 49156)
    private void onNetworkChanged(boolean connect) {
        XulLog.d(TAG, "onNetworkChange" + connect);
        if (!connect) { // 确实当前没网络
            available = false;
        } else {
            // 收到有网络的消息后，再获取一下当前网络状态
            available = NetworkTools.INSTANCE.isNetWorkConnect().connect;
        }
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns a snapshot taken under the queue lock; the task being run is not in it, since
     * getDownloadTask has already removed it.
     */
    public List<Task> getDownloadList() {
        ArrayList<Task> copy = new ArrayList<>();
        synchronized (downloadList) {
            copy.addAll(downloadList);
        }
        return copy;
    }

    /**
     * Only sets the flag; the read loop stops at its next checkPause call, after writing the
     * current buffer.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Both methods are called on the downloader thread, with progress given as a percentage from 1
     * to 99.
     */
    public interface DownloadListener {
        void onProgress(Task task, int process);

        void onFinished(Task task);

    }

    /**
     * runTask drops a task only once getRetryCount() is greater than this value, not when it
     * equals it.
     */
    private static final int RETRY_COUNT_LIMIT = 3;
}
