// Stand-in for the UI engine's services (the debug server), written from the app's callers.
package com.dalnorix.xulapp.debug;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xulapp.http.XulHttpServer;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

/**
 * The app's debug HTTP server on 127.0.0.1:port. A request's raw path (query left out) goes to the registered
 * command handlers in turn until one answers (a response, sent by the server, or PENDING_RESPONSE, sent later
 * by the handler with response.send()). Then the debuggable objects of the monitor:
 *   GET /api/list-objects                      - &lt;objects&gt;&lt;object name=".." (brief info)/&gt;...&lt;/objects&gt;
 *   GET /api/get-object/NAME                   - &lt;object name=".." (detail info)&gt;...&lt;/object&gt;
 *   GET /api/exec-object/NAME/COMMAND[/PARAM]  - the object's execCommand("COMMAND[/PARAM]", ...)
 * Anything else answers 404. An object whose runInMainThread() is true is called on the main looper.
 */
public class XulDebugServer {
    public static final XulHttpServer.XulHttpServerResponse PENDING_RESPONSE = new XulHttpServer.XulHttpServerResponse(null, null);

    private static final List<IXulDebugCommandHandler> handlers = new CopyOnWriteArrayList<>();
    private static volatile XulDebugMonitor monitor;
    private static XulHttpServer server;

    public static synchronized void startUp(int port) {
        if (server == null) {
            monitor = new XulDebugMonitor();
            server = new XulHttpServer(port) {
                @Override
                protected XulHttpServerHandler createHandler(XulHttpServer s, SocketChannel ch) {
                    return new DebugHandler(s, ch);
                }
            };
        }
    }

    public static XulDebugMonitor getMonitor() {
        return monitor;
    }

    public static void registerCommandHandler(IXulDebugCommandHandler h) {
        handlers.add(h);
    }

    private static class DebugHandler extends XulHttpServer.XulHttpServerHandler {
        DebugHandler(XulHttpServer server, SocketChannel ch) {
            super(server, ch);
        }

        @Override
        protected void handleHttpRequest(XulHttpServer.XulHttpServerRequest request) throws IOException {
            String url = request.getRawPath();
            XulHttpServer.XulHttpServerResponse response = null;
            for (IXulDebugCommandHandler h : handlers) {
                response = h.execCommand(url, this, request);
                if (response != null) {
                    break;
                }
            }
            if (response == null) {
                response = objectCommand(url, request);
            }
            if (response == PENDING_RESPONSE) {
                return;
            }
            if (response == null) {
                response = getResponse(request).setStatus(404).addHeader("Content-Type", "text/xml")
                        .writeBody("<result status=\"unknown command\"/>");
            }
            response.send();
        }

        private XulHttpServer.XulHttpServerResponse objectCommand(String url, final XulHttpServer.XulHttpServerRequest request) throws IOException {
            if (url.equals("/api/list-objects")) {
                XmlSerializer w = newWriter();
                StringWriter sw = startDoc(w);
                w.startTag(null, "objects");
                for (final IXulDebuggableObject obj : monitor.objects) {
                    if (obj.isValid()) {
                        w.startTag(null, "object").attribute(null, "name", obj.name());
                        final XmlSerializer fw = w;
                        call(obj, new Callable<Object>() {
                            @Override
                            public Object call() {
                                return obj.buildBriefInfo(request, fw);
                            }
                        });
                        w.endTag(null, "object");
                    }
                }
                w.endTag(null, "objects");
                return xml(request, w, sw);
            }
            String rest;
            if (url.startsWith("/api/get-object/")) {
                final IXulDebuggableObject obj = find(url.substring("/api/get-object/".length()));
                if (obj == null) {
                    return null;
                }
                final XmlSerializer w = newWriter();
                StringWriter sw = startDoc(w);
                w.startTag(null, "object").attribute(null, "name", obj.name());
                call(obj, new Callable<Object>() {
                    @Override
                    public Object call() {
                        return obj.buildDetailInfo(request, w);
                    }
                });
                w.endTag(null, "object");
                return xml(request, w, sw);
            }
            if (url.startsWith("/api/exec-object/")) {
                rest = url.substring("/api/exec-object/".length());
                int slash = rest.indexOf('/');
                if (slash < 0) {
                    return null;
                }
                final IXulDebuggableObject obj = find(rest.substring(0, slash));
                final String command = rest.substring(slash + 1);
                if (obj == null) {
                    return null;
                }
                return (XulHttpServer.XulHttpServerResponse) call(obj, new Callable<Object>() {
                    @Override
                    public Object call() {
                        return obj.execCommand(command, request, DebugHandler.this);
                    }
                });
            }
            return null;
        }

        private static IXulDebuggableObject find(String name) {
            for (IXulDebuggableObject obj : monitor.objects) {
                if (obj.isValid() && obj.name().equals(name)) {
                    return obj;
                }
            }
            return null;
        }

        private static Object call(IXulDebuggableObject obj, Callable<Object> c) {
            try {
                if (!obj.runInMainThread()) {
                    return c.call();
                }
                FutureTask<Object> task = new FutureTask<>(c);
                new Handler(Looper.getMainLooper()).post(task);
                return task.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private static XmlSerializer newWriter() throws IOException {
            try {
                return XmlPullParserFactory.newInstance().newSerializer();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        private static StringWriter startDoc(XmlSerializer w) throws IOException {
            StringWriter sw = new StringWriter();
            w.setOutput(sw);
            w.startDocument("UTF-8", true);
            return sw;
        }

        private XulHttpServer.XulHttpServerResponse xml(XulHttpServer.XulHttpServerRequest request, XmlSerializer w, StringWriter sw) throws IOException {
            w.endDocument();
            w.flush();
            return getResponse(request).addHeader("Content-Type", "text/xml").writeBody(sw.toString());
        }
    }
}
