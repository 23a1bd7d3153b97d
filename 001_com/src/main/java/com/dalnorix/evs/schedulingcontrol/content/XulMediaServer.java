/*
 * Serves video over HTTP, by default on port 8181, by streaming bytes from a MediaProxyMediaStream
 * opened for the request path. Each accepted socket gets its own handler. The handler adds a fixed
 * set of headers to every response and reads the start offset from the Range header. It opens the
 * stream at that offset and answers 200 or 206, with the stream's lengths in Content-Length and
 * Content-Range. A clean-up task closes the stream, and startUp builds at most one server per
 * process.
 */
package com.dalnorix.evs.schedulingcontrol.content;

import com.dalnorix.evs.schedulingcontrol.content.stream.MediaProxyMediaStream;
import com.dalnorix.evs.schedulingcontrol.content.stream.MediaStream;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Only per-connection handler creation is overridden; socket handling and request parsing stay in
 * XulHttpServer.
 */
public class XulMediaServer extends XulHttpServer {
    public static final String TAG = "XulMediaServer";

    private XulMediaServer(int servPort) {
        super(servPort);
    }

    public static void startUp() {
        startUp(8181);
    }

    /**
     * Holds the single instance created by startUp; it is never reset here.
     */
    private static XulMediaServer _debugServer;

    /**
     * Only the first call constructs a server; later calls keep the existing one, even when they
     * pass a different port.
     */
    public static void startUp(int servPort) {
        if (_debugServer == null) {
            _debugServer = new XulMediaServer(servPort);
        }
    }

    /**
     * Called per socket channel, so each connection gets a fresh handler and its own date
     * formatter.
     */
    @Override
    protected XulHttpServerHandler createHandler(XulHttpServer server, SocketChannel socketChannel) {
        return new XulMediaServerHandler(server, socketChannel);
    }

    private static class XulMediaServerHandler extends XulHttpServerHandler {
        private static final String TAG = XulMediaServerHandler.class.getSimpleName();


        /**
         * Compile-time false, so printHeaders returns at once and no headers are printed.
         */
        private static final boolean Debug = false;
        private volatile SimpleDateFormat _dateTimeFormat;

        public XulMediaServerHandler(XulHttpServer server, SocketChannel socketChannel) {
            super(server, socketChannel);
        }

        @Override
        public XulHttpServerResponse getResponse(XulHttpServerRequest httpRequest) {
            XulHttpServerResponse response = super.getResponse(httpRequest);
            // SimpleDateFormat keeps mutable state, so it is built lazily and used only under this
            // handler's lock. The "EEE" pattern with Locale.US and GMT gives the English HTTP-date
            // form, e.g. "Tue, 05 Mar 2019 08:00:00 GMT".
            synchronized (this) {
                if (_dateTimeFormat == null) {
                    _dateTimeFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    _dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                }
                // These headers go on every response built here, including the 404 when no stream
                // can be opened.
                response.addHeader("Date", _dateTimeFormat.format(new Date()))
                        .addHeader("Content-Type", "video/mp4")
                        .addHeader("Connection", "close")
                        .addHeader("Accept-Ranges", "bytes")
                        .addHeader("Server", "Xul Media Server/1.0");
            }
            return response;
        }

        private void printHeaders(Map<String, String> headers) {
            if (!Debug) {
                return;
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String key = header.getKey();
                String value = header.getValue();
                System.out.println(key + ": " + value);
            }
        }

        @Override
        protected void handleHttpRequest(XulHttpServerRequest request) throws IOException {
            printHeaders(request.headers);
            XulHttpServerResponse response = responseVideoContent(request);
            if (response != null) {
                printHeaders(response.headers);
                response.send();
            }
        }

        /**
         * Takes the text between the last '=' and the last '-' as the start offset: "bytes=1024-"
         * gives 1024, and "bytes=100-200" gives 100. The end value is ignored. It returns -1 when
         * the header is absent or empty, or when the start is not a number.
         */
        private long parseRange(XulHttpServerRequest request) {
            try {
                String range = request.getHeader("range");
                if (StringUtils.isNotEmpty(range)) {
                    int indexOfEqual = range.lastIndexOf("=");
                    int indexOfMinus = range.lastIndexOf("-");
                    long sourceRange = Long.valueOf(range.substring(indexOfEqual + 1, indexOfMinus));
                    return sourceRange;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return -1;
        }

        private XulHttpServerResponse responseVideoContent(XulHttpServerRequest request) {
            XulHttpServerResponse response = getResponse(request);

            try {
                long range = parseRange(request);
                // A missing or unparsable Range becomes offset 0, so the stream is served from the
                // beginning.
                if (range < 0) {
                    range = 0;
                }
                XulLog.d(TAG, "path: " + request.path);
                XulLog.d(TAG, "range: " + range);

                MediaProxyMediaStream streamProxy = null;

                try {
                    // An IOException while opening leaves streamProxy null, which the check below
                    // turns into a 404.
                    streamProxy = new MediaProxyMediaStream(request.path, range);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (streamProxy == null) {
                    response.setStatus(404);
                    XulLog.e(TAG, "未能获取到视频流");
                    return response;
                }

                long contentLength = streamProxy.contentLength();
                long rangeContentLength = streamProxy.rangeContentLength();


                // Content-Range is sent only when the client sent a Range header; with range 1000
                // and rangeContentLength 5000 it reads "bytes 1000-4999/5000".
                if (StringUtils.isNotEmpty(request.getHeader("range"))) {
                    response.addHeader("Content-Range", "bytes " + range + "-" + (rangeContentLength - 1) + "/" + rangeContentLength);
                }
                // A final copy is needed so the anonymous Runnable below can capture the stream.
                final MediaStream stream = streamProxy;
                // Status follows the offset, not the header: "bytes=0-" still gives 200 (with
                // Content-Range), and any offset above 0 gives 206.
                response.writeStream(streamProxy)
                        .setStatus(range == 0 ? 200 : 206)
                        .addHeader("Content-Length", String.valueOf(contentLength))
                        .setCleanUp(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

            } catch (Exception e) {
                // Any failure while building the response writes its stack trace into the response
                // body; the status already set stays as it is.
                e.printStackTrace(new PrintStream(response.getBodyStream()));
            }

            return response;
        }
    }


}
