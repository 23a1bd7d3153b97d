package com.dalnorix.data.acquisition.manager2.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.manager2.event.EventDispatcher;

/**
 * Counts the started activities of the tracker. The first one started fires 17 (foreground), the
 * last one stopped fires 16 (background). Coming back after a background stay longer than the
 * session time-out also fires 256 (new session).
 */
class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    final ActivityLifecycleTracker tracker;
    /**
     * Monotonic milliseconds of the last move to the background; null before the first one.
     */
    Long backgroundMillis;

    ActivityCallbacks(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (tracker.startedCount++ == 0) {
            EventDispatcher.getInstance().notifyEvent(17);
            if (backgroundMillis != null && AcquisitionEngine.getInstance().getSessionManager().isExpired(backgroundMillis)) {
                EventDispatcher.getInstance().notifyEvent(256);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--tracker.startedCount == 0) {
            backgroundMillis = System.nanoTime() / 1000000;
            EventDispatcher.getInstance().notifyEvent(16);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
