// Stand-in for the UI engine's services (the data service), written from the app's callers.
package com.dalnorix.xulapp.model;

import java.util.concurrent.CopyOnWriteArrayList;

/** Prefetch dispatcher: onPrefetchEvent hands the event to every client that claims it. */
public class XulSmartDataPrefetch {
    private final CopyOnWriteArrayList<XulDataPrefetchClient> clients = new CopyOnWriteArrayList<>();
    private final XulDataService dataService = XulDataService.obtainDataService();

    public void registerPrefetchClient(XulDataPrefetchClient c) {
        clients.add(c);
    }

    public void onPrefetchEvent(int eventId, Object info) {
        for (XulDataPrefetchClient c : clients) {
            if (c.isPrefetchEvent(eventId, info)) {
                c.doPrefetch(dataService, eventId, info);
            }
        }
    }

    public interface XulDataPrefetchClient {
        boolean isPrefetchEvent(int eventId, Object info);

        boolean doPrefetch(XulDataService ds, int eventId, Object info);
    }
}
