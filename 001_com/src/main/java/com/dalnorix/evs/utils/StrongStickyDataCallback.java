package com.dalnorix.evs.utils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * One callback shared by many queries of the same data. Callers added while the data is being
 * fetched wait for it; once it has arrived it sticks, and later callers get it at once.
 * States: 0 nothing fetched (also after an error, so the next query fetches again), 1 data
 * arrived, 2 fetching.
 */
public class StrongStickyDataCallback extends XulDataCallback {
    private int state = 0;
    private XulDataNode data;
    private final List<Waiter> waiters = new ArrayList<>();

    private static class Waiter {
        final XulDataServiceContext ctx;
        final XulDataService.Clause clause;
        final XulDataCallback callback;

        Waiter(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataCallback callback) {
            this.ctx = ctx;
            this.clause = clause;
            this.callback = callback;
        }
    }

    public synchronized boolean checkState(int state) {
        return this.state == state;
    }

    /**
     * With data present the callback gets it now; otherwise it waits and the state becomes 2.
     */
    public void addCallback(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataCallback callback) {
        XulDataNode ready;
        synchronized (this) {
            if (state != 1) {
                waiters.add(new Waiter(ctx, clause, callback));
                state = 2;
                return;
            }
            ready = data;
        }
        ctx.deliverResult(callback, clause, ready);
    }

    public synchronized void replaceData(XulDataNode data) {
        this.data = data;
    }

    @Override
    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
        super.onResult(clause, code, data);
        for (Waiter waiter : finish(1, data)) {
            waiter.ctx.deliverResult(waiter.callback, waiter.clause, data);
        }
    }

    @Override
    public void onError(XulDataService.Clause clause, int code) {
        super.onError(clause, code);
        for (Waiter waiter : finish(0, null)) {
            waiter.clause.setError(code);
            waiter.ctx.deliverError(waiter.callback, waiter.clause);
        }
    }

    private synchronized List<Waiter> finish(int state, XulDataNode data) {
        this.state = state;
        this.data = data;
        List<Waiter> done = new ArrayList<>(waiters);
        waiters.clear();
        return done;
    }
}
