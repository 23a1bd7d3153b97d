/*
 * Receives a result as an int code plus a XulDataNode payload.
 */
package com.dalnorix.plugins.app.interfaces;

import com.dalnorix.xul.XulDataNode;

public interface Callback {
    void handleResult(int what, XulDataNode extData);
}
