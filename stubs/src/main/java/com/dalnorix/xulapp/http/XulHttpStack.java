// Stand-in for the UI engine's services (the HTTP stack), written from the app's callers.
package com.dalnorix.xulapp.http;

import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Asynchronous HTTP client with a filter chain. initFilters(classes) instantiates the filters in the order
 * given. A task runs on a background thread: doRequest goes from the LAST filter to the FIRST, each given the
 * current request (ctx.getRequest()); the first filter to return -1 answers (XulHttpClientFilter, at index 0,
 * does the network I/O and always answers). The answer then goes through handleResponse of the filters after
 * the one that answered, from the lower index to the higher, until one returns -1. The handler gets the final
 * response on the same background thread; a chain stopped with no response is dropped (no handler call), and a
 * filter that throws ends the task with a response of code -1. get() and post() differ in the method only; a
 * task with a body is always sent as POST.
 */
public class XulHttpStack {
    private static final String TAG = "XulHttpStack";
    private static volatile XulHttpFilter[] filters = {new XulHttpClientFilter()};
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xul-http");
            t.setDaemon(true);
            return t;
        }
    });

    public static XulHttpTask newTask(String apiOrUrl) {
        return new XulHttpTask(apiOrUrl);
    }

    public static void initFilters(Class[] filterClasses) {
        List<XulHttpFilter> list = new ArrayList<>();
        for (Class cls : filterClasses) {
            try {
                list.add((XulHttpFilter) cls.newInstance());
            } catch (Exception e) {
                XulLog.e(TAG, e);
            }
        }
        filters = list.toArray(new XulHttpFilter[0]);
    }

    private static void run(XulHttpTask task, XulHttpResponseHandler handler) {
        XulHttpCtx ctx = new XulHttpCtx(task.request);
        XulHttpResponse response;
        try {
            response = runFilters(ctx);
        } catch (Exception e) {
            XulLog.e(TAG, e);
            response = new XulHttpResponse();
            response.code = -1;
            response.message = String.valueOf(e);
        }
        if (response == null) {
            XulLog.w(TAG, "request dropped by a filter: " + ctx.getRequest());
            return;
        }
        if (handler == null) {
            return;
        }
        try {
            handler.onResult(task, ctx.getRequest(), response);
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
    }

    private static XulHttpResponse runFilters(XulHttpCtx ctx) {
        XulHttpFilter[] fs = filters;
        int answeredBy = -1;
        for (int i = fs.length - 1; i >= 0; i--) {
            if (fs[i].doRequest(ctx, ctx.getRequest()) < 0) {
                answeredBy = i;
                break;
            }
        }
        if (ctx.response == null) {
            return null;
        }
        for (int i = answeredBy + 1; i < fs.length; i++) {
            if (fs[i].handleResponse(ctx, ctx.response) < 0) {
                break;
            }
        }
        return ctx.response;
    }

    /** A request being built: queries, headers, body; get/post send it. */
    public static class XulHttpTask {
        final XulHttpRequest request = new XulHttpRequest();

        XulHttpTask(String apiOrUrl) {
            request.path = apiOrUrl;
        }

        public XulHttpTask addQuery(String k, String v) {
            request.addQueryString(k, v);
            return this;
        }

        public XulHttpTask addQuery(String k, int v) {
            return addQuery(k, String.valueOf(v));
        }

        public XulHttpTask addHeader(String k, String v) {
            request.addHeaderParam(k, v);
            return this;
        }

        public XulHttpTask setBody(byte[] body) {
            request.body = body;
            return this;
        }

        public Object get(XulHttpResponseHandler h) {
            return send("GET", h);
        }

        public Object post(XulHttpResponseHandler h) {
            return send("POST", h);
        }

        private Object send(String method, final XulHttpResponseHandler h) {
            request.method = method;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    XulHttpStack.run(XulHttpTask.this, h);
                }
            });
            return this;
        }
    }

    /** Per-request state for the filters. */
    public static class XulHttpCtx {
        private final XulHttpRequest initialRequest;
        private XulHttpRequest request;
        XulHttpResponse response;

        XulHttpCtx(XulHttpRequest initial) {
            initialRequest = initial.makeClone();
            request = initial.makeClone();
        }

        /** The request as the task built it (path = the API id). */
        public XulHttpRequest getInitialRequest() {
            return initialRequest;
        }

        public XulHttpRequest getRequest() {
            return request;
        }

        public void replaceRequest(XulHttpRequest req) {
            request = req;
        }

        public void postResponse(XulHttpResponse resp) {
            response = resp;
        }
    }

    public interface XulHttpResponseHandler {
        /** Called on a background thread; the return value is not used. */
        int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response);
    }
}
