// Stand-in for the UI engine's services (the HTTP stack), written from the app's callers.
package com.dalnorix.xulapp.http;

import java.io.InputStream;

/** A response: HTTP status (-1 when the request failed), status message and body (re-readable: reset()). */
public class XulHttpResponse {
    public int code;
    public String message;
    public InputStream data;
}
