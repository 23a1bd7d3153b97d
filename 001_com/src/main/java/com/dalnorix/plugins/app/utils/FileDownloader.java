/*
 * Runs DownloadTask runnables from a shared queue, with at most a fixed number running at once.
 * addTask enqueues a task and posts a message to a Handler on a dedicated looper thread. Each
 * message takes a semaphore permit, pops one task (newest first under the default LIFO order) and
 * submits it to a fixed thread pool. A finishing task returns its permit and posts again, so
 * queued work drains as slots free up.
 */
package com.dalnorix.plugins.app.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalnorix.xulapp.utils.XulLog;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class FileDownloader {
    private static final String TAG = "FileDownloader";
    private static volatile FileDownloader mInstance;

    private LinkedList<DownloadTask> mTaskQueue;
    private ExecutorService mThreadPool;
    private Type mType = Type.LIFO;

    private static final int DEFAULT_THREAD_COUNT = 2;
    /**
     * Holds one permit per task that has been submitted and has not yet finished; the permit count
     * equals the pool size.
     */
    private Semaphore semaphoreForExecutorThreadPool;

    private Handler mPoolThreadHandler;


    private void init(int threadCount, Type type) {
        semaphoreForExecutorThreadPool = new Semaphore(threadCount);
        initBackThread();
        mThreadPool = Executors.newFixedThreadPool(threadCount);
        mTaskQueue = new LinkedList<>();
        mType = type;
    }

    private void initBackThread() {
        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Prepares a Looper so that the no-argument Handler binds to this thread; loop()
                // then serves its messages.
                Looper.prepare();
                mPoolThreadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        boolean submitted = false;
                        try {
                            // Blocks the looper thread while every permit is taken.
                            semaphoreForExecutorThreadPool.acquire();
                            final Runnable task = getTask();
                            if (task == null) {
                                return;
                            }
                            // Reposts while a slot is still free. With two permits and tasks A, B
                            // and C added in that order, one message pops C and reposts, the next
                            // pops B, and A waits for a release.
                            if (semaphoreForExecutorThreadPool.availablePermits() > 0) {
                                mPoolThreadHandler.sendEmptyMessage(0x110);
                            }
                            Future<?> submit = mThreadPool.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        task.run();
                                    } finally {
                                        XulLog.d(TAG, "task execute complete semaphoreForExecutorThreadPool.release()");
                                        semaphoreForExecutorThreadPool.release();
                                        mPoolThreadHandler.sendEmptyMessage(0x110);
                                    }
                                }
                            });
                            submitted = submit != null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Returns the permit when no task reached the pool, such as when the
                            // queue was empty.
                            if (!submitted) {
                                semaphoreForExecutorThreadPool.release();
                            }
                        }
                    }
                };
                mPoolThreadHandler.sendEmptyMessage(0x110);
                Looper.loop();
            }
        });
    }

    private FileDownloader(int threadCount, Type type) {
        super();
        init(threadCount, type);
    }

    public static FileDownloader getInstance() {
        return FileDownloader.getInstance(DEFAULT_THREAD_COUNT, Type.LIFO);
    }

    /**
     * Only the first call's arguments take effect; the public getInstance passes two threads and
     * LIFO.
     */
    private static FileDownloader getInstance(int threadCount, Type type) {
        if (mInstance == null) {
            synchronized (FileDownloader.class) {
                if (mInstance == null) {
                    mInstance = new FileDownloader(threadCount, type);
                }
            }
        }
        return mInstance;
    }

    /**
     * The exceptions that removeFirst and removeLast throw on an empty queue become null here;
     * this method shares the instance lock with addTask.
     */
    private synchronized Runnable getTask() {
        try {
            if (mType == Type.FIFO) {
                return mTaskQueue.removeFirst();
            } else if (mType == Type.LIFO) {
                return mTaskQueue.removeLast();
            }
        } catch (Exception e) {
            // empty queue
        }

        return null;
    }

    public synchronized void addTask(DownloadTask runnable) {
        mTaskQueue.add(runnable);
        // The handler is set on the looper thread after construction, so it can still be null
        // here; the task then stays queued until a later message drains it.
        if (mPoolThreadHandler == null) {
            XulLog.e(TAG, "addTask ---- mPoolThreadHandler == null");
        } else {
            XulLog.d(TAG, "addTask ----" + runnable);
            mPoolThreadHandler.sendEmptyMessage(0x110);
        }
    }

    public enum Type {
        FIFO, LIFO
    }
}
