/*
 * Tracks plugin pages on a stack of weak references, so being on the stack does not keep a page
 * reachable.
 */
package com.dalnorix.plugins.app.content;

import com.dalnorix.plugins.app.base.PluginBaseBehavior;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;

public class PluginStackManager {
    private static final Deque<WeakReference<PluginBaseBehavior>> pageStack = new ArrayDeque<>();

    public static final void pushPluginPage(PluginBaseBehavior page) {
        synchronized (pageStack) {
            pageStack.push(new WeakReference<>(page));
        }
    }

    public static final boolean popPluginPage(PluginBaseBehavior page) {
        synchronized (pageStack) {
            for (WeakReference<PluginBaseBehavior> wrf : pageStack) {
                // Matches by identity. Entries whose page was collected read null and never match
                // a non-null page. The loop returns right after remove, so iteration never
                // continues over the changed deque.
                if (wrf != null && wrf.get() == page) {
                    return pageStack.remove(wrf);
                }
            }
            return false;
        }
    }

    private PluginStackManager() {
    }
}
