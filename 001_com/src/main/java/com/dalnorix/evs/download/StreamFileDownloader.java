/*
 * Runs download tasks one at a time on a background worker thread owned by the single enum
 * instance. addTask queues a task unless an equal one is already queued or running. A worker moves
 * each task from the queue into the running list, runs it, then removes it. Both lists are shared
 * between callers and workers, and whenever both locks are held the queue lock is taken first. A
 * snapshot of running plus queued tasks is posted as a message after each finished task, and after
 * each add except one refused because the task is running.
 */
package com.dalnorix.evs.download;

import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.List;

public enum StreamFileDownloader {
    INSTANCE;

    public final static String TAG = "ScheduleContentDownloader";
    public final static String WORKER_NAME = "Stream file downloader - ";
    /**
     * FIFO queue of pending tasks; its monitor also carries the wait/notify signalling between
     * addTask and the workers.
     */
    private List<DownloadTask> downloadList = new ArrayList<DownloadTask>();
    private List<DownloadTask> runningList = new ArrayList<DownloadTask>();

    private int threadCount = 1;

    private boolean exitFlag = false;

    /**
     * Field initializers run in declaration order, so threadCount is already 1 here and the array
     * gets one slot; declared above threadCount it would be sized 0.
     */
    private Thread[] workers = new Thread[threadCount];


    /**
     * Runs once, when the enum class is initialized on first use of INSTANCE.
     */
    StreamFileDownloader() {
        for (int i = 0; i < threadCount; i++) {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!exitFlag) {
                        DownloadTask task = getDownloadTask();
                        if (task != null) {
                            XulLog.e(TAG, "检测到一个任务 " + task);

                            // getDownloadTask has already marked the task as running, which makes
                            // addTask refuse an equal task for as long as run() lasts.
                            try {
                                task.run();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            } finally {
                                synchronized (runningList) {
                                    runningList.remove(task);
                                }
                            }
                            postDownloadingList();
                        }
                    }
                }
            }, WORKER_NAME + i);
            workers[i] = thread;
            thread.start();
        }
    }

    private DownloadTask getDownloadTask() {
        synchronized (downloadList) {
            // wait releases the queue lock so addTask can enter and notify; the loop rechecks
            // emptiness after each wakeup or one-second timeout.
            while (downloadList.isEmpty()) {
                try {
                    downloadList.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Taking index 0 gives first-in, first-out order; the task enters runningList before
            // the queue lock is released, so addTask never finds it in neither list.
            DownloadTask task = downloadList.remove(0);
            synchronized (runningList) {
                runningList.add(task);
            }
            return task;
        }
    }

    /**
     * 添加下载任务
     *
     * @param task 要添加的下载任务
     */
    public void addTask(DownloadTask task) {
        if (task != null) {
            // Duplicates are judged by DownloadTask.equals, here and in the queue check below. The
            // runningList lock is only ever taken inside the downloadList lock when both are held.
            synchronized (downloadList) {
                synchronized (runningList) {
                    if (runningList.contains(task)) {
                        XulLog.d(TAG, runningList);
                        XulLog.d(TAG, task.getTaskId() + "  正在下载，取消任务");
                        return;
                    }
                }
                if (downloadList.contains(task)) {
                    XulLog.d(TAG, "已存在相同ID的任务，取消任务");
                } else {
                    downloadList.add(task);
                    downloadList.notify();
                    XulLog.d(TAG, "添加任务 " + task);
                }
            }
            // Runs outside both locks; an add refused because an equal task is running returns
            // before this and posts nothing, while a queue duplicate still posts.
            postDownloadingList();
        }
    }

    /**
     * A copy of the running tasks, then the queued ones.
     */
    public List<DownloadTask> getDownloadingList() {
        List<DownloadTask> list = new ArrayList<DownloadTask>();
        synchronized (runningList) {
            list.addAll(runningList);
        }
        synchronized (downloadList) {
            list.addAll(downloadList);
        }
        return list;
    }

    /**
     * Posts getDownloadingList() under tag 49161, whose subscribers show how many downloads remain.
     */
    public void postDownloadingList() {
        // 49161 is 3 × 0x4000 + 9, the value of CommonMessage.EVENT_SCHEDULE_DOWNLOAD_STATE.
        XulMessageCenter.buildMessage().setTag(49161).setData(getDownloadingList()).post();
    }
}
