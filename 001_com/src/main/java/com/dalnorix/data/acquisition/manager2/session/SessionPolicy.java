/*
 * Lets callers ask whether a session has timed out and force a new one.
 */
package com.dalnorix.data.acquisition.manager2.session;

public interface SessionPolicy {
    boolean isExpired(long lastTime);
    void refresh();
}
