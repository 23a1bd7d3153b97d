/*
 * Opens a remote media source over HTTP for a given id, asking for bytes from the given offset
 * onward. The constructor does all the work: it resolves the id to a URL through
 * ScheduleContentManager, and fetchInputStream sets the headers, connects and parses
 * Content-Length and Content-Range into the two length fields, then keeps the response body as the
 * stream. contentLength reports the size of this response, and rangeContentLength reports the
 * total size named after the slash in Content-Range.
 */
package com.dalnorix.evs.schedulingcontrol.content.stream;

import android.text.TextUtils;

import com.dalnorix.evs.schedulingcontrol.content.ScheduleContentManager;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpMediaStream extends MediaStream {
    public static final String TAG = "HttpMediaStream";
    private static final boolean DEBUG = false;
    private long contentLength;
    private long rangeContentLength;
    private long range;

    public HttpMediaStream(String id, long range) throws IOException {
        this.range = range;

        String originalUrl = ScheduleContentManager.INSTANCE.getPath(id);
        // An empty or unresolved path makes construction fail, and MediaProxyMediaStream catches
        // that and treats the remote source as unavailable.
        if (TextUtils.isEmpty(originalUrl)) {
            throw new IOException();
        }

        XulLog.d(TAG, "original url:" + originalUrl);

        fetchInputStream(originalUrl, range);
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    @Override
    public long rangeContentLength() {
        return rangeContentLength;
    }

    private void fetchInputStream(String path, long range) throws IOException {
        URL url = new URL(path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(true);

        setRequestProperty(range, connection);

        try {
            connection.connect();
            parseHeader(connection);

            stream = connection.getInputStream();
        } catch (IOException e) {
            // Releases the connection before rethrowing, so a failed connect or body fetch does
            // not leave it open.
            connection.disconnect();
            throw e;
        }
    }

    private void setRequestProperty(long range, URLConnection connection) {
        connection.setRequestProperty("user-agent", "XulMediaServer");
        connection.setRequestProperty("accept", "*/*");

        // The range is always open-ended: offset 5000 becomes "bytes=5000-", and a non-positive
        // offset asks for the whole resource from the start.
        connection.setRequestProperty("Range", (range > 0) ? String.format("bytes=%s-", range) : "bytes=0-");
        connection.setRequestProperty("Icy-MetaData", "1");

        connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(5));
    }

    private void parseHeader(URLConnection connection) {
        final Map<String, List<String>> headerFields = connection.getHeaderFields();
        // Reset to 0 so that a response without a Content-Length header reports zero.
        contentLength = 0;

        for (String key : headerFields.keySet()) {
            final List<String> values = headerFields.get(key);

            parseContentRange(key, values);
            parseContentLength(key, values);
        }
    }

    private void parseContentLength(String key, List<String> values) {
        if ("Content-Length".equalsIgnoreCase(key) && values != null && !values.isEmpty()) {
            contentLength = XulUtils.tryParseLong(values.get(0));
        }
    }

    private void parseContentRange(String key, List<String> values) {
        if ("Content-Range".equalsIgnoreCase(key) && values != null && !values.isEmpty()) {
            // bytes 0-2280447/2280448
            String[] split = values.get(0).split("/");
            // For "bytes 0-2280447/2280448", the part after the slash, 2280448, becomes the total
            // length; a value that does not split into exactly two parts leaves the field
            // unchanged.
            if (split.length == 2) {
                rangeContentLength = XulUtils.tryParseLong(split[1]);
            }
        }
    }
}
