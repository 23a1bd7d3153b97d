// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model;

import com.dalnorix.xul.XulDataNode;

/**
 * Joins queries: each wrap(cb) is one query whose callback is counted; once exec() was called and every
 * wrapped callback has had its onResult or onError, the outer callback gets onResult(lastClause, 0, null),
 * or onError(failedClause, code) if any query failed. It fires once.
 */
public class XulQueryScheduler {
    private final XulDataCallback done;
    private int pending;
    private boolean armed;
    private boolean fired;
    private XulDataService.Clause lastClause;
    private XulDataService.Clause failedClause;
    private int failedCode;

    public XulQueryScheduler(XulDataCallback done) {
        this.done = done;
    }

    public static XulQueryScheduler create(XulDataCallback done) {
        return new XulQueryScheduler(done);
    }

    public XulDataCallback wrap(final XulDataCallback cb) {
        synchronized (this) {
            pending++;
        }
        return new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                if (cb != null) {
                    cb.onResult(clause, code, data);
                }
                finished(clause, false, code);
            }

            @Override
            public void onError(XulDataService.Clause clause, int code) {
                if (cb != null) {
                    cb.onError(clause, code);
                }
                finished(clause, true, code);
            }
        };
    }

    public void exec() {
        synchronized (this) {
            armed = true;
        }
        fireIfDone();
    }

    private void finished(XulDataService.Clause clause, boolean failed, int code) {
        synchronized (this) {
            pending--;
            lastClause = clause;
            if (failed) {
                failedClause = clause;
                failedCode = code;
            }
        }
        fireIfDone();
    }

    private void fireIfDone() {
        synchronized (this) {
            if (!armed || fired || pending > 0) {
                return;
            }
            fired = true;
        }
        if (done == null) {
            return;
        }
        if (failedClause != null) {
            done.onError(failedClause, failedCode);
        } else {
            done.onResult(lastClause, 0, null);
        }
    }
}
