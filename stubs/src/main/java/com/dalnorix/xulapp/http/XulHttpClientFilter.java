// Stand-in for the UI engine's services (the HTTP stack), written from the app's callers.
package com.dalnorix.xulapp.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The filter that sends the request over the network (HttpURLConnection to request.toString()) and answers
 * with the reply, its body read fully into a re-readable stream. A failed request answers with code -1.
 */
public class XulHttpClientFilter extends XulHttpFilter {
    @Override
    public String name() {
        return "http client";
    }

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest req) {
        XulHttpResponse resp = new XulHttpResponse();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(req.toString()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(req.body != null ? "POST" : req.method);
            if (req.headers != null) {
                for (Map.Entry<String, String> h : req.headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (req.body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(req.body);
                out.close();
            }
            resp.code = conn.getResponseCode();
            resp.message = conn.getResponseMessage();
            InputStream in = resp.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                in.close();
                resp.data = new ByteArrayInputStream(bos.toByteArray());
            }
        } catch (IOException | RuntimeException e) {
            resp.code = -1;
            resp.message = String.valueOf(e);
            resp.data = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        ctx.postResponse(resp);
        return -1;
    }
}
