// Stand-in for the UI engine's services (the HTTP stack), written from the app's callers.
package com.dalnorix.xulapp.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mutable request. A new task's path is what newTask was given (an API id, or a whole URL); the filters
 * rewrite schema/host/port/path. toString() gives the full URL (query keys and values URL-encoded), which is
 * also the cache key.
 */
public class XulHttpRequest {
    public String schema;
    public String host;
    public int port = -1;
    public String path;
    public LinkedHashMap<String, String> queries;
    LinkedHashMap<String, String> headers;
    String method = "GET";
    byte[] body;

    public XulHttpRequest makeClone() {
        XulHttpRequest r = new XulHttpRequest();
        r.schema = schema;
        r.host = host;
        r.port = port;
        r.path = path;
        r.queries = queries == null ? null : new LinkedHashMap<>(queries);
        r.headers = headers == null ? null : new LinkedHashMap<>(headers);
        r.method = method;
        r.body = body;
        return r;
    }

    public XulHttpRequest addQueryString(String k, String v) {
        if (queries == null) {
            queries = new LinkedHashMap<>();
        }
        queries.put(k, v);
        return this;
    }

    public XulHttpRequest removeQueryString(String k) {
        if (queries != null) {
            queries.remove(k);
        }
        return this;
    }

    public String getQueryString(String k) {
        return queries == null ? null : queries.get(k);
    }

    public boolean hasQueryKey(String k) {
        return queries != null && queries.containsKey(k);
    }

    public XulHttpRequest addHeaderParam(String k, String v) {
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(k, v);
        return this;
    }

    public String getHeaderParam(String k) {
        return headers == null ? null : headers.get(k);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        boolean hasHost = host != null && !host.isEmpty();
        if (hasHost) {
            sb.append(schema == null ? "http" : schema).append("://").append(host);
            if (port > 0) {
                sb.append(':').append(port);
            }
        }
        if (path != null) {
            if (hasHost && !path.startsWith("/")) {
                sb.append('/');
            }
            sb.append(path);
        }
        if (queries != null && !queries.isEmpty()) {
            char sep = sb.indexOf("?") >= 0 ? '&' : '?';
            for (Map.Entry<String, String> e : queries.entrySet()) {
                sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                sep = '&';
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
