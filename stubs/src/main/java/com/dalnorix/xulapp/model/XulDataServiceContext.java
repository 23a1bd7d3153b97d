// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xul.XulDataNode;

/**
 * Provider-side delivery. Both methods may be called from any thread; the callback always runs later on the
 * main looper (never inside the call), and not at all once the clause's data service was cancelled.
 * deliverResult reaches onResult even when the clause carries an error (providers deliver error nodes that
 * way); deliverError reaches onError. The code passed is the clause's error code (0 when none).
 */
public class XulDataServiceContext {
    private static volatile Handler mainHandler;

    XulDataServiceContext() {
    }

    public void deliverResult(final XulDataCallback cb, final XulDataService.Clause clause, final XulDataNode data) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (cb != null && !clause.isCancelled()) {
                    cb.onResult(clause, clause.getErrorCode(), data);
                }
            }
        });
    }

    public void deliverError(final XulDataCallback cb, final XulDataService.Clause clause) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (cb != null && !clause.isCancelled()) {
                    cb.onError(clause, clause.getErrorCode());
                }
            }
        });
    }

    static void postToMain(Runnable r) {
        if (mainHandler == null) {
            synchronized (XulDataServiceContext.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        mainHandler.post(r);
    }
}
