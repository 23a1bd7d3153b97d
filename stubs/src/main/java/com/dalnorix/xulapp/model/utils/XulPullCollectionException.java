// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model.utils;

/** Thrown by buildResult; its code and message become the clause's error. */
public class XulPullCollectionException extends Exception {
    private final int code;

    public XulPullCollectionException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
