/*
 * Shared base for the report managers: each instance registers itself with the event dispatcher
 * when constructed, and hands finished beans to its report sink on the shared background executor.
 */
package com.dalnorix.data.acquisition.manager2;

import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.manager2.event.EventDispatcher;
import com.dalnorix.data.acquisition.manager2.event.EventListener;

public abstract class BaseManager implements EventListener {
    protected ReportInfo context;
    public ReportSink callback;

    public BaseManager(ReportInfo context, ReportSink callback) {
        this.context = context;
        this.callback = callback;
        EventDispatcher.getInstance().addListener(this);
    }

    public ReportInfo getContext() {
        return context;
    }

    @Override
    public void onEvent(int eventId, Object payload) {
    }

    /**
     * Queues a DispatchTask, so the sink's report runs later on the executor thread, in the order
     * the posts were made.
     */
    public void post(final Object data, final Class clazz) {
        TaskExecutor.getInstance().execute(new DispatchTask(this, data, clazz));
    }
}
