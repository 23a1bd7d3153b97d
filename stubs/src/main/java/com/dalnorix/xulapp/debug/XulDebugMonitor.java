// Stand-in for the UI engine's services (the debug server), written from the app's callers.
package com.dalnorix.xulapp.debug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the debuggable objects of the debug server; the page notifications are accepted and not used. */
public class XulDebugMonitor {
    final List<IXulDebuggableObject> objects = new CopyOnWriteArrayList<>();

    XulDebugMonitor() {
    }

    public void registerDebuggableObject(IXulDebuggableObject obj) {
        objects.add(obj);
    }

    public void onPageCreate(Object page) {
    }

    public void onPageResumed(Object page) {
    }

    public void onPageRenderIsReady(Object page) {
    }

    public void onPageStopped(Object page) {
    }

    public void onPageDestroy(Object page) {
    }

    public void onPageRefreshed(Object page, long costUs) {
    }
}
