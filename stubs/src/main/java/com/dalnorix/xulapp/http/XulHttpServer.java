// Stand-in for the UI engine's services (the small HTTP server), written from the app's callers.
package com.dalnorix.xulapp.http;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A small HTTP/1.1 server on 127.0.0.1:port. Each connection gets a handler from createHandler; the handler
 * reads one request (request line, headers, a Content-Length body) on a worker thread and passes it to
 * handleHttpRequest, which answers with getResponse(req)...send(). The connection is closed after the
 * response is sent (Connection: close), so a response may also be sent later from another thread.
 */
public class XulHttpServer {
    private static final String TAG = "XulHttpServer";
    private static final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xul-http-server");
            t.setDaemon(true);
            return t;
        }
    });

    private ServerSocketChannel serverChannel;

    public XulHttpServer(int port) {
        try {
            serverChannel = ServerSocketChannel.open();
            serverChannel.socket().setReuseAddress(true);
            serverChannel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            XulLog.e(TAG, "cannot listen on port " + port + ": " + e);
            return;
        }
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "xul-http-server-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop() {
        while (serverChannel.isOpen()) {
            try {
                final SocketChannel ch = serverChannel.accept();
                final XulHttpServerHandler handler = createHandler(this, ch);
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.serve();
                    }
                });
            } catch (IOException e) {
                XulLog.e(TAG, e);
            }
        }
    }

    protected XulHttpServerHandler createHandler(XulHttpServer server, SocketChannel ch) {
        return new XulHttpServerHandler(server, ch);
    }

    /** One connection. */
    public static class XulHttpServerHandler {
        private final XulHttpServer server;
        private final SocketChannel channel;

        public XulHttpServerHandler(XulHttpServer server, SocketChannel ch) {
            this.server = server;
            this.channel = ch;
        }

        void serve() {
            XulHttpServerRequest request;
            try {
                request = readRequest(Channels.newInputStream(channel));
            } catch (IOException e) {
                request = null;
            }
            if (request == null) {
                close();
                return;
            }
            try {
                handleHttpRequest(request);
            } catch (Exception e) {
                XulLog.e(TAG, e);
                XulHttpServerResponse response = getResponse(request).setStatus(500);
                e.printStackTrace(new java.io.PrintStream(response.getBodyStream(), true));
                response.send();
            }
        }

        /** Answers 404; subclasses answer the request. */
        protected void handleHttpRequest(XulHttpServerRequest req) throws IOException {
            getResponse(req).setStatus(404).send();
        }

        public XulHttpServerResponse getResponse(XulHttpServerRequest req) {
            return new XulHttpServerResponse(this, req);
        }

        void close() {
            try {
                channel.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private static XulHttpServerRequest readRequest(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                return null;
            }
            XulHttpServerRequest req = new XulHttpServerRequest();
            req.method = parts[0];
            String target = parts[1];
            int q = target.indexOf('?');
            req.rawPath = q < 0 ? target : target.substring(0, q);
            req.path = decode(req.rawPath.replace("+", "%2B"));
            if (q >= 0) {
                req.queries = new LinkedHashMap<>();
                for (String pair : target.substring(q + 1).split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    req.queries.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    req.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String len = req.getHeader("content-length");
            if (len != null) {
                int n = Integer.parseInt(len.trim());
                byte[] body = new byte[n];
                int off = 0;
                while (off < n) {
                    int r = in.read(body, off, n - off);
                    if (r < 0) {
                        break;
                    }
                    off += r;
                }
                req.body = body;
            }
            return req;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') {
                    bos.write(c);
                }
            }
            if (c < 0 && bos.size() == 0) {
                return null;
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;
            }
        }
    }

    /** A parsed request: path (URL-decoded, no query), queries (null when none), headers. */
    public static class XulHttpServerRequest {
        public String path;
        public LinkedHashMap<String, String> queries;
        public LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        String method;
        String rawPath;
        byte[] body;

        public String getHeader(String name) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey().equalsIgnoreCase(name)) {
                    return h.getValue();
                }
            }
            return null;
        }

        /** The request path as sent, not decoded. */
        public String getRawPath() {
            return rawPath;
        }
    }

    /**
     * A response being built: status (200), message, headers, a text/byte body and/or a stream body. send()
     * writes it (adding Content-Length for a byte body and Connection: close unless set), closes the
     * connection and runs the clean-up; only the first send() counts.
     */
    public static class XulHttpServerResponse {
        public LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        private final XulHttpServerHandler handler;
        private final XulHttpServerRequest request;
        private int status = 200;
        private String message;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private InputStream stream;
        private Runnable cleanUp;
        private boolean sent;

        public XulHttpServerResponse(XulHttpServerHandler handler, XulHttpServerRequest request) {
            this.handler = handler;
            this.request = request;
        }

        public XulHttpServerResponse addHeader(String k, String v) {
            headers.put(k, v);
            return this;
        }

        public XulHttpServerResponse setStatus(int code) {
            status = code;
            return this;
        }

        public XulHttpServerResponse setMessage(String msg) {
            message = msg;
            return this;
        }

        public XulHttpServerResponse writeBody(String s) {
            byte[] b = String.valueOf(s).getBytes(StandardCharsets.UTF_8);
            body.write(b, 0, b.length);
            return this;
        }

        public XulHttpServerResponse writeStream(InputStream in) {
            stream = in;
            return this;
        }

        public XulHttpServerResponse cleanBody() {
            body.reset();
            stream = null;
            return this;
        }

        public OutputStream getBodyStream() {
            return body;
        }

        public XulHttpServerResponse setCleanUp(Runnable r) {
            cleanUp = r;
            return this;
        }

        public void send() {
            synchronized (this) {
                if (sent || handler == null) {
                    return;
                }
                sent = true;
            }
            try {
                OutputStream out = Channels.newOutputStream(handler.channel);
                StringBuilder head = new StringBuilder();
                head.append("HTTP/1.1 ").append(status).append(' ').append(message != null ? message : reason(status)).append("\r\n");
                if (stream == null && !hasHeader("Content-Length")) {
                    headers.put("Content-Length", String.valueOf(body.size()));
                }
                if (!hasHeader("Connection")) {
                    headers.put("Connection", "close");
                }
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
                }
                head.append("\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                if (request == null || !"HEAD".equals(request.method)) {
                    body.writeTo(out);
                    if (stream != null) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = stream.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                }
                out.flush();
            } catch (IOException e) {
                XulLog.d(TAG, "response not completed: " + e);
            } finally {
                handler.close();
                if (cleanUp != null) {
                    cleanUp.run();
                }
            }
        }

        private boolean hasHeader(String name) {
            for (String k : headers.keySet()) {
                if (k.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }

        private static String reason(int code) {
            switch (code) {
                case 200: return "OK";
                case 206: return "Partial Content";
                case 404: return "Not Found";
                case 500: return "Internal Server Error";
                default: return code < 400 ? "OK" : "Error";
            }
        }
    }
}
