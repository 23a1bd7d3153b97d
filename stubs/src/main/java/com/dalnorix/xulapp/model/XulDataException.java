// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model;

/** Thrown by providers and operations; the data service turns it into the callback's onError. */
public class XulDataException extends Exception {
    public XulDataException(String msg) {
        super(msg);
    }
}
