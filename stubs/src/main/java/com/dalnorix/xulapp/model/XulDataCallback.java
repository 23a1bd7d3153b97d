// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model;

import com.dalnorix.xul.XulDataNode;

/** Result of a clause, called on the main looper. code is the clause's error code (0 when none). */
public abstract class XulDataCallback {
    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
    }

    public void onError(XulDataService.Clause clause, int code) {
    }
}
