/*
 * Single-instance downloader that caches queued videos one at a time on a background thread. Its
 * loop polls the queue every 100 ms and wraps each id in a FileCache that becomes
 * runningFileCache. It probes the remote size, checks limits and free disk space, then streams the
 * data in 16 KiB chunks, resuming from a usable partial file. Progress goes to the monitor.
 * endTask() then completes the cache with the result and clears runningFileCache. The queue and
 * running cache are only touched inside synchronized methods.
 */
package com.dalnorix.evs.schedulingcontrol.content.helper;

import android.text.TextUtils;

import com.dalnorix.evs.schedulingcontrol.content.debug.MediaProxyAndDownloadMonitor;
import com.dalnorix.evs.schedulingcontrol.content.stream.HttpMediaStream;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public enum StreamFileDownloader {
    INSTANCE;

    public static final String TAG = "StreamFileDownloader";
    private boolean exitDriver = false;
    /**
     * Set by getFileCache() and cleared by endTask(), or by the loop when endTask() throws. Other
     * code reads it through getRunningFileCache().
     */
    private FileCache runningFileCache;
    /**
     * With one thread, only the single loop submitted by the constructor ever runs, so downloads
     * never overlap.
     */
    public Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "Media Cache Thread");
        }
    });
    /**
     * LinkedList is not thread-safe, so every access goes through a synchronized method of the
     * instance.
     */
    private Queue<String> downloadQueue = new LinkedList<>();
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            // With an empty queue, getFileCache() returns null and fetchTaskContent() returns
            // false. endTask() then does nothing because runningFileCache is null, so the loop
            // simply idles.
            while (!exitDriver) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FileCache cache;
                try {
                    cache = getFileCache();
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                // true leads complete() to finalize the file, and false deletes the temp file.
                boolean success = fetchTaskContent(cache);
                try {
                    endTask(success);
                } catch (IOException e) {
                    e.printStackTrace();
                    // complete() threw before endTask() could clear the field, so it is cleared
                    // here and the next task can start.
                    runningFileCache = null;
                }
            }
        }

        private boolean fetchTaskContent(FileCache cache) {
            if (cache == null) {
                return false;
            }
            // An already complete cache returns false. endTask(false) then hits complete()'s no-op
            // branch, so the existing file is kept.
            if (cache.isCompleted()) {
                XulLog.d(TAG, "this task is valid, skip this task");
                return false;
            }

            HttpMediaStream stream = null;
            try {
                long theFileSize = getRemoteFileSize(cache.getVideoId());
                if (checkFileSize(theFileSize)) {
                    return false;
                }
                XulLog.d(TAG, cache.getVideoId() + " file size is " + theFileSize + " Byte");

                // Resume rule: existing data of more than 512 bytes and no more than the remote
                // size is kept. Example: a 10000-byte remote file with 4000 bytes on disk resumes
                // at 4000. 300 or 12000 bytes on disk are truncated to 0, and exactly 10000 counts
                // as done with no download.
                final int theMinSize = 512;
                long availableOfWriteFile = cache.availableOfWriteFile();
                if (availableOfWriteFile > theMinSize && availableOfWriteFile <= theFileSize) {
                    //本地文件可能已经下载好了
                    if (availableOfWriteFile == theFileSize) {
                        return true;
                    }
                } else {
                    clearFile(cache);
                    availableOfWriteFile = cache.availableOfWriteFile();
                }
                // The stream starts at the bytes already on disk, so only the remainder is
                // fetched.
                stream = new HttpMediaStream(cache.getVideoId(), availableOfWriteFile);
                cache.setFileLength(theFileSize);
                byte[] buff = new byte[16 * 1024];
                int read;
                long total = availableOfWriteFile;// 已经写入的部分
                while ((read = stream.read(buff, 0, buff.length)) != -1) {
                    cache.append(buff, read);
                    total += read;
                    // 已下载部分、总长度
                    notifyNewCacheDataAvailable(cache.getVideoId(), total, theFileSize);
                }
                // A stream that ends short of, or past, the probed size counts as failed, so the
                // temp file is deleted.
                if (total != theFileSize) {
                    return false;
                }
                XulLog.d(TAG, cache.getVideoId() + "  下载完成");
                return true;

            } catch (IOException e) {
                e.printStackTrace();
                cache.onCacheError();
                return false;
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                cache.onCacheError();
                return false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Opens a separate stream at offset 0 only to read its content length. Any exception
        // yields 0, which checkFileSize() rejects, and the stream is always closed.
        private long getRemoteFileSize(String videoId) {
            HttpMediaStream stream = null;
            int retryCount = 0;
            while (true) {
                try {
                    stream = new HttpMediaStream(videoId, 0);
                    if (stream == null) {
                        if (!endRetry(retryCount)) {
                            Thread.sleep(100);
                            retryCount++;
                            continue;
                        }
                        return 0;
                    }
                    return stream.contentLength();
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 0;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Opening with append set to false truncates the file to 0 bytes. Errors are only logged.
        private void clearFile(FileCache cache) {
            try {
                FileWriter fileWriter = new FileWriter(cache.file, false);
                fileWriter.write("");// 清空原文件内容
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The loop is submitted once, when the enum instance is first created.
     */
    StreamFileDownloader() {
        executor.execute(downloadTask);
    }

    public synchronized FileCache getRunningFileCache() {
        return runningFileCache;
    }

    /**
     * Null or empty ids are dropped. Duplicates are queued again.
     */
    public synchronized void addDownloadTask(String url) {
        if (!TextUtils.isEmpty(url)) {
            downloadQueue.offer(url);
        }
    }

    /**
     * If the FileCache constructor throws, runningFileCache keeps its previous value, and the loop
     * skips to its next poll.
     */
    private synchronized FileCache getFileCache() throws IOException {
        String url = downloadQueue.poll();
        if (url == null) {
            return null;
        }
        runningFileCache = new FileCache(url);
        return runningFileCache;
    }

    public synchronized void endTask(boolean success) throws IOException {
        if (runningFileCache != null) {
            runningFileCache.complete(success);
            runningFileCache = null;
        }
    }

    /**
     * Returns true to abort the task when the size is 0 or unknown, above SINGLE_FILE_MAX_SIZE, or
     * refused by the blocking free-space check.
     */
    private boolean checkFileSize(long theFileSize) {
        if (theFileSize <= 0) {
            XulLog.d(TAG, "获取文件长度失败, 放弃该任务");
            return true;
        }
        if (theFileSize > VideoCacheHelper.SINGLE_FILE_MAX_SIZE) {
            XulLog.d(TAG, "文件大于 " + VideoCacheHelper.SINGLE_FILE_MAX_SIZE + "   取消下载。");
            return true;
        }
        boolean b = VideoCacheHelper.INSTANCE.checkFileSpaceBlocking(theFileSize);
        if (!b) {
            XulLog.e(TAG, "磁盘剩余空间不足 取消下载。");
            return true;
        }
        return false;
    }

    /**
     * Retries stop once three have been made.
     */
    private boolean endRetry(int retryCount) {
        return retryCount >= 3;
    }

    private final static boolean Debug = true;

    /**
     * Reports the bytes written so far, counting resumed bytes, against the probed total.
     */
    private void notifyNewCacheDataAvailable(String videoId, long total, long theFileSize) {
        MediaProxyAndDownloadMonitor.onDownloadProgressChanged(videoId, total, theFileSize);
    }

}
