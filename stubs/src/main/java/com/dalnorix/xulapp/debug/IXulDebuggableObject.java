// Stand-in for the UI engine's services (the debug server), written from the app's callers.
package com.dalnorix.xulapp.debug;

import com.dalnorix.xulapp.http.XulHttpServer;

import org.xmlpull.v1.XmlSerializer;

/** An object shown by the debug server (see XulDebugServer for its paths). */
public interface IXulDebuggableObject {
    String name();

    boolean isValid();

    boolean runInMainThread();

    boolean buildBriefInfo(XulHttpServer.XulHttpServerRequest request, XmlSerializer writer);

    boolean buildDetailInfo(XulHttpServer.XulHttpServerRequest request, XmlSerializer writer);

    XulHttpServer.XulHttpServerResponse execCommand(String command, XulHttpServer.XulHttpServerRequest request, XulHttpServer.XulHttpServerHandler handler);
}
