// Stand-in for the UI engine's services (the HTTP stack), written from the app's callers.
package com.dalnorix.xulapp.http;

/**
 * Waits for the tasks whose handlers it wrapped: once every wrapped handler has run, it runs onOk, or onError
 * if any response ended with a code other than 200 (a handler may set response.code to force that). Runs on
 * the HTTP thread of the last task.
 */
public class XulHttpTaskBarrier {
    private int pending;
    private boolean failed;
    private Runnable onOk;
    private Runnable onError;

    public XulHttpStack.XulHttpResponseHandler wrap(final XulHttpStack.XulHttpResponseHandler h) {
        synchronized (this) {
            pending++;
        }
        return new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                int ret = 0;
                try {
                    ret = h.onResult(task, request, response);
                } finally {
                    done(response.code != 200);
                }
                return ret;
            }
        };
    }

    public XulHttpTaskBarrier onOk(Runnable r) {
        onOk = r;
        return this;
    }

    public XulHttpTaskBarrier onError(Runnable r) {
        onError = r;
        return this;
    }

    private void done(boolean error) {
        Runnable r;
        synchronized (this) {
            failed |= error;
            if (--pending > 0) {
                return;
            }
            r = failed ? onError : onOk;
        }
        if (r != null) {
            r.run();
        }
    }
}
