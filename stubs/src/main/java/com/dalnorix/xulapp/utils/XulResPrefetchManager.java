// Stand-in for the UI engine's services (utilities), written from the app's callers.
package com.dalnorix.xulapp.utils;

/**
 * Image prefetch. The stand-in's renders draw nothing and load images when a page asks for them, so there is
 * no image cache to warm: the request is only logged.
 */
public class XulResPrefetchManager {
    public static void prefetchImage(String url, int w, int h, int rx, int ry, int priority) {
        XulLog.d("XulResPrefetchManager", "prefetch " + url);
    }
}
