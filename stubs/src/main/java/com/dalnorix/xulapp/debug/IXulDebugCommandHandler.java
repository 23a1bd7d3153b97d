// Stand-in for the UI engine's services (the debug server), written from the app's callers.
package com.dalnorix.xulapp.debug;

import com.dalnorix.xulapp.http.XulHttpServer;

/** A debug-server command: null = not mine; a response (sent by the server); or XulDebugServer.PENDING_RESPONSE. */
public interface IXulDebugCommandHandler {
    XulHttpServer.XulHttpServerResponse execCommand(String url, XulHttpServer.XulHttpServerHandler handler, XulHttpServer.XulHttpServerRequest request);
}
