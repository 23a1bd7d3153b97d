/*
 * Debug monitor fed by static hooks from download and read code. It keeps the progress of one
 * current download in currentDownloadInfo, guarded by the class lock, and one ReadInfo per video
 * in readers, guarded by locking the map itself. After config is called with debug on, a Timer
 * logs the download every 2 s, starting at 1 s, and the readers every 2 s, starting at 2 s. A
 * finished download is dropped after it is logged once. Every hook returns at once while DEBUG is
 * false.
 */
package com.dalnorix.evs.schedulingcontrol.content.debug;

import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MediaProxyAndDownloadMonitor {
    public static final String TAG = "MediaProxyAndDownloadMonitor";
    /**
     * Starts true, so the hooks record data before config runs; nothing is logged until
     * config(true) creates the timer.
     */
    private static boolean DEBUG = true;


    private static Timer timer;
    private static TimerTask downloadPrinter;
    private static TimerTask readPrinter;
    /**
     * Shared by formatTime for both info types, which is called from the timer thread.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    /**
     * Keyed by getCurrentReader's result, which is the video id itself.
     */
    private static Map<String, ReadInfo> readers = new ConcurrentHashMap<>();

    private MediaProxyAndDownloadMonitor() {
    }

    /**
     * Must be called for any logging to happen, because only init creates the timer and tasks.
     */
    public static void config(boolean debug) {
        DEBUG = debug;
        init();
    }

    /**
     * Cancelling the old Timer discards all of its scheduled tasks, readPrinter included, so
     * calling config again does not leave duplicate printers. With DEBUG false the monitor ends up
     * with no running timer.
     */
    private static void init() {
        if (timer != null) {
            timer.cancel();
        }
        if (downloadPrinter != null) {
            downloadPrinter.cancel();
        }
        if (downloadPrinter != null) {
            downloadPrinter.cancel();
        }
        if (timer != null) {
            timer.purge();
        }
        if (DEBUG) {
            timer = new Timer();
            downloadPrinter = new TimerTask() {
                @Override
                public void run() {
                    // Reads the shared field without the class lock; the identity check under the
                    // lock below keeps a newer download from being cleared.
                    DownloadInfo downloadInfo = getCurrentDownloadInfo();
                    if (downloadInfo == null) {
                        XulLog.d(TAG, "当前没有下载任务");
                        return;
                    }
                    XulLog.d(TAG + " Download", downloadInfo.formatDownloadInfo());


                    // A finished download is logged once and then cleared. It is cleared only if
                    // onDownloadProgressChanged has not meanwhile replaced it with another video's
                    // info.
                    if (downloadInfo.isDownloadFinished()) {
                        synchronized (MediaProxyAndDownloadMonitor.class) {
                            if (currentDownloadInfo == downloadInfo) {
                                currentDownloadInfo = null;
                            }
                        }
                    }
                }
            };

            readPrinter = new TimerTask() {
                @Override
                public void run() {
                    // Locks the same map as the hooks. ConcurrentHashMap's iterator tolerates the
                    // readers.remove call made while iterating.
                    synchronized (readers) {
                        if (readers.isEmpty()) {
                            XulLog.d(TAG, "当前没有边下边播的任务");
                            return;
                        }

                        Iterator<Map.Entry<String, ReadInfo>> iterator = readers.entrySet().iterator();

                        while (iterator.hasNext()) {
                            Map.Entry<String, ReadInfo> next = iterator.next();
                            String key = next.getKey();
                            ReadInfo readInfo = next.getValue();
                            if (readInfo != null) {
                                XulLog.d(TAG + "  Read", key);
                                XulLog.d(TAG + "  Read", readInfo.printReadInfo());

                                if (readInfo.closed) {
                                    readers.remove(key);
                                }
                            }
                        }
                    }

                }
            };

            // Both tasks run at a fixed rate on the one Timer thread, so a slow log call delays
            // the other task.
            timer.scheduleAtFixedRate(downloadPrinter, TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(2));
            timer.scheduleAtFixedRate(readPrinter, TimeUnit.SECONDS.toMillis(2), TimeUnit.SECONDS.toMillis(2));
        }
    }


    /**
     * Per-video read state: the first offset seen, the latest offset and the creation time.
     */
    private static class ReadInfo {
        private final String videoId;
        private long readStartOffset;
        private long readOffset;
        private long startTime;
        private boolean closed;

        private ReadInfo(String videoId, long readStartOffset) {
            this.videoId = videoId;
            this.readStartOffset = readStartOffset;
            this.startTime = XulTime.currentTimeMillis();
        }

        public void updateReadInfo(long readOffset) {
            this.readOffset = readOffset;
        }

        public void setClosed() {
            this.closed = true;
        }

        public String printReadInfo() {
            StringBuilder downloadInfo = new StringBuilder();
            downloadInfo.append("________________________________________________________________________________________________________").append("\n");
            downloadInfo.append("           videoId: ").append(this.videoId).append("\n");
            downloadInfo.append("   readStartOffset: ").append(this.readStartOffset).append("\n");
            downloadInfo.append("        readOffset: ").append(this.readOffset).append("\n");
            downloadInfo.append("         startTime: ").append(formatTime(startTime)).append("\n");
            downloadInfo.append("            closed: ").append(closed).append("\n");
            downloadInfo.append("________________________________________________________________________________________________________");
            return downloadInfo.toString();
        }
    }


    /**
     * Progress of one video download; sizes are in bytes, and the times are in milliseconds from
     * XulTime.
     */
    public static class DownloadInfo {
        private long downloadSize;
        private long sourceLength;
        private final String videoId;
        private long startTime = 0;
        private long endTime = 0;


        public DownloadInfo(String videoId) {
            this.videoId = videoId;
            this.startTime = XulTime.currentTimeMillis();
        }

        public void updateProgress(long downloadSize) {
            this.downloadSize = downloadSize;
        }

        public void setSourceLength(long sourceLength) {
            this.sourceLength = sourceLength;
        }

        public boolean isDownloadFinished() {
            // An unknown length of 0 never counts as finished, even when downloadSize is also 0.
            return sourceLength > 0 && sourceLength == downloadSize;
        }

        public File getCacheFile() {
            // Points at the final cache file once finished and at the temp file while downloading,
            // as resolved by VideoCacheHelper.
            return isDownloadFinished() ? VideoCacheHelper.INSTANCE.getFileWithoutMarkTime(videoId) : VideoCacheHelper.INSTANCE.getVideoTempFile(videoId);
        }

        private int getDownloadPercentProgress() {
            // Float division then truncation: 512 of 2048 bytes gives 25. With sourceLength 0 the
            // quotient is NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
            return (int) (this.downloadSize * 1.0f / this.sourceLength * 100.f);
        }

        public void onCompleted() {
            endTime = XulTime.currentTimeMillis();
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        /**
         * 单位: 毫秒
         */
        private long getUsedTime() {
            // Before completion the time runs to now, so the average speed shown drops while a
            // download stalls.
            return isDownloadFinished() ? getEndTime() - getStartTime() : XulTime.currentTimeMillis() - getStartTime();
        }

        synchronized public String formatDownloadInfo() {
            StringBuilder downloadInfo = new StringBuilder();
            downloadInfo.append("________________________________________________________________________________________________________").append("\n");
            downloadInfo.append("        videoId: ").append(this.videoId).append("\n");
            downloadInfo.append("       fileSize: ").append(this.sourceLength).append("\n");
            downloadInfo.append("   downloadSize: ").append(this.downloadSize).append("\n");
            downloadInfo.append("     percentage: ").append(getDownloadPercentProgress()).append("%").append("\n");
            // Kilobytes per second: 2,048,000 bytes over 4000 ms gives 2000 KB / 4 s = 500.
            downloadInfo.append("   averageSpeed: ").append(this.downloadSize * 1.0f / 1024 / ((getUsedTime() * 1.0f / 1000))).append(" KB/S").append("\n");
            downloadInfo.append("           path: ").append(getCacheFile()).append("\n");
            downloadInfo.append("      startTime: ").append(formatTime(getStartTime())).append("\n");
            downloadInfo.append("        endTime: ").append(isDownloadFinished() ? formatTime(getEndTime()) : "---").append("\n");
            downloadInfo.append("       usedTime: ").append(formatDuring(getUsedTime())).append("\n");
            downloadInfo.append("________________________________________________________________________________________________________");
            return downloadInfo.toString();
        }

    }

    private static String formatTime(long timeMillis) {
        return dateFormat.format(new Date(timeMillis));
    }

    public static String formatDuring(long mss) {
        // For example, 3,725,000 ms gives 1 h, then 125,000 ms left gives 2 min, and 3,725,000 %
        // 60,000 = 5000 gives 5 sec.
        long hours = mss / (1000 * 60 * 60);
        long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (mss % (1000 * 60)) / 1000;
        return hours + " h " + minutes + " min(s) " + seconds + " sec(s)";
    }


    /**
     * Only one download is tracked at a time; progress for another video replaces it.
     */
    private static DownloadInfo currentDownloadInfo;

    private static DownloadInfo getCurrentDownloadInfo() {
        return currentDownloadInfo;
    }

    /**
     * Returns the id unchanged, so concurrent reads of the same video share one ReadInfo.
     */
    private synchronized static String getCurrentReader(String videoId) {
        return videoId;
    }


    /**
     * A new DownloadInfo, with a fresh start time, is created on the first call and whenever the
     * video id changes. Progress for an unchanged video keeps the original start time.
     */
    public static synchronized void onDownloadProgressChanged(String videoId, long downloadSize, long sourceLength) {
        if (!DEBUG) return;
        if (currentDownloadInfo == null) {
            currentDownloadInfo = new DownloadInfo(videoId);
        }

        if (!videoId.equals(currentDownloadInfo.videoId)) {
            currentDownloadInfo = new DownloadInfo(videoId);
        }

        currentDownloadInfo.setSourceLength(sourceLength);
        currentDownloadInfo.updateProgress(downloadSize);

        // 下载完
        if (downloadSize == sourceLength) {
            currentDownloadInfo.onCompleted();
        }

    }

    /**
     * The first call for a video records readRange as its start offset, and every call moves
     * readOffset to readRange.
     */
    public static void onReadCacheFile(String videoId, long readRange) {
        if (!DEBUG) return;

        synchronized (readers) {
            String reader = getCurrentReader(videoId);
            ReadInfo readInfo = readers.get(reader);
            if (readInfo == null) {
                readInfo = new ReadInfo(videoId, readRange);
                readers.put(reader, readInfo);
            }
            readInfo.updateReadInfo(readRange);
        }
    }

    /**
     * Creates the entry only if it is absent; an existing entry keeps its earlier start offset and
     * time.
     */
    public static void onReadStart(String videoId, long rangeOffset) {
        if (!DEBUG) return;

        XulLog.d(TAG, "tom.reed    onReadStart");

        synchronized (readers) {
            String reader = getCurrentReader(videoId);
            ReadInfo readInfo = readers.get(reader);
            if (readInfo == null) {
                readInfo = new ReadInfo(videoId, rangeOffset);
                readers.put(reader, readInfo);
            }
        }
    }

    /**
     * Removes the entry immediately, so a finished reader is no longer logged.
     */
    public static void onReadEnd(String videoId) {
        if (!DEBUG) return;

        XulLog.d(TAG, "tom.reed    onReadEnd");
        synchronized (readers) {
            String reader = getCurrentReader(videoId);
            ReadInfo readInfo = readers.get(reader);
            if (readInfo != null) {
                readers.remove(reader);
            }
        }
    }

}
