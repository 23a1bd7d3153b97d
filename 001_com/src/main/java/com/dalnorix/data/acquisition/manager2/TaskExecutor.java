/*
 * Process-wide holder of one single-thread executor, so every task submitted through it runs on
 * that one background thread, one at a time, in submission order.
 */
package com.dalnorix.data.acquisition.manager2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    private static volatile TaskExecutor instance;
    private ExecutorService executor;

    private TaskExecutor() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Double-checked locking; the volatile field makes the fully constructed instance visible to
     * other threads.
     */
    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }
    
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
