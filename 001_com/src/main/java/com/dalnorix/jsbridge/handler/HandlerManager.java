/*
 * Maps handler names to BridgeHandler instances for one bridge. Registration and lookup are
 * synchronized because JavaScript calls arrive on another thread than the one registering
 * handlers.
 */
package com.dalnorix.jsbridge.handler;

import java.util.HashMap;
import java.util.Map;

public class HandlerManager {
    private Map<String, BridgeHandler> handlers = new HashMap<>();
    private static HandlerManager mHandlerManager = null;

    /**
     * Each StcWebView keeps its own handlers, so views with the same handler names do not replace
     * each other's.
     */
    public HandlerManager() {}

    /**
     * Lazily creates a single shared instance on first call, separate from the per-view managers
     * built with the constructor.
     */
    public static HandlerManager getInstanse() {
        if (mHandlerManager == null) {
            synchronized (HandlerManager.class) {
                if (mHandlerManager == null) {
                    mHandlerManager = new HandlerManager();
                }
            }
        }
        return mHandlerManager;
    }

    public synchronized void addHanlder(String handlerName, BridgeHandler bridgeHandler) {
        handlers.put(handlerName, bridgeHandler);
    }

    public synchronized BridgeHandler getHanlder(String handlerName) {
        return handlers.get(handlerName);
    }
}
