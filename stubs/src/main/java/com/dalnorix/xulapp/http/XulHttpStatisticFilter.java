// Stand-in for the UI engine's services (the HTTP stack), written from the app's callers.
package com.dalnorix.xulapp.http;

import com.dalnorix.xulapp.utils.XulLog;

/** Last in the app's filter list, so first to see a request: it logs each request URL and response code. */
public class XulHttpStatisticFilter extends XulHttpFilter {
    @Override
    public String name() {
        return "http statistic";
    }

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest req) {
        XulLog.d("XulHttpStatistic", "request " + ctx.getInitialRequest().path);
        return 0;
    }

    @Override
    public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse resp) {
        XulLog.d("XulHttpStatistic", "response " + resp.code + " " + ctx.getRequest());
        return 0;
    }
}
