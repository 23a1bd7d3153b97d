/*
 * Runs queued tasks on three worker threads owned by the single enum instance. addTask appends to
 * a shared list and signals readTaskLock. Each worker loops forever and takes the oldest task
 * first. When the list looks empty, a worker waits up to 500 ms, and it sleeps 20 ms more if it
 * still finds nothing. The threads start when the enum is first initialized.
 */
package com.dalnorix.evs.schedulingcontrol.content;

import java.util.ArrayList;
import java.util.List;

public enum SpeedUpStreamHandler{
    INSTANCE;

    /**
     * Every add, remove and size call locks this list itself. readTaskLock is used only to wake
     * idle workers.
     */
    private List<Task> taskList = new ArrayList<Task>();
    private Object readTaskLock = new Object();

    SpeedUpStreamHandler(){
        int threadSize = 3;
        Thread[] readTasks1 = new Thread[threadSize];
        for (int i = 0; i < readTasks1.length; i++) {
            Thread task = new Thread(new Runnable() {
                @Override
                public void run() {
                    doStartExecuteTask();
                }
            });
            task.setName("Pull Stream " + i);
            readTasks1[i] = task;
            task.start();
        }
    }

    private void doStartExecuteTask() {
        while (true) {
            Task task = getTask();
            if (task != null) {
                try {
                    task.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If onException throws inside Task.run, that exception lands here and
                    // onException is called again with it.
                    task.onException(e);
                }
            } else {
                //没有任务，暂停线程
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empty; calling it only forces enum initialization, which starts the workers.
     */
    public void init() {
    }

    public void addTask(Task task) {
        if (task != null) {
            synchronized (taskList) {
                taskList.add(task);
            }

            // Wakes one waiting worker; any others still time out after 500 ms.
            synchronized (readTaskLock) {
                readTaskLock.notify();
            }
        }

    }

    private Task getTask() {
        // Read without the list lock, so it is only a hint; the check under the lock below
        // decides.
        if (taskList.isEmpty()) {
            synchronized (readTaskLock) {
                try {
                    readTaskLock.wait(500l);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        synchronized (taskList) {
            return taskList.isEmpty() ? null : taskList.remove(0);
        }
    }

    public int taskSize() {
        synchronized (taskList) {
            return taskList.size();
        }
    }

    public static abstract class Task implements Runnable {

        private boolean isCancelled;

        public void cancel() {
            isCancelled = true;
        }

        @Override
        public void run() {
            // A cancelled task is still removed from the queue when taken, but nothing runs.
            if (!isCancelled) {
                try {
                    execute();
                } catch (Exception e) {
                    onException(e);
                }
            }
        }

        public abstract void execute();

        public abstract void onException(Exception e);
    }
}
