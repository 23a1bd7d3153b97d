// Stand-in for the UI engine's services (utilities), written from the app's callers.
package com.dalnorix.xulapp.utils;

/** A Runnable whose body (doRun) is skipped once cancel() was called. */
public abstract class CancellableRunnable implements Runnable {
    private volatile boolean cancelled;

    protected abstract void doRun();

    @Override
    public void run() {
        if (!cancelled) {
            doRun();
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
