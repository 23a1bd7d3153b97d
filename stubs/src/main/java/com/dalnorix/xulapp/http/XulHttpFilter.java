// Stand-in for the UI engine's services (the HTTP stack), written from the app's callers.
package com.dalnorix.xulapp.http;

/**
 * A request/response interceptor of XulHttpStack (see there for the order). Return 0 to go on, -1 to stop:
 * from doRequest after answering with ctx.postResponse (no answer drops the request), from handleResponse to
 * keep the later filters off the response (a response posted there replaces it).
 */
public abstract class XulHttpFilter {
    public abstract String name();

    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest req) {
        return 0;
    }

    public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse resp) {
        return 0;
    }
}
