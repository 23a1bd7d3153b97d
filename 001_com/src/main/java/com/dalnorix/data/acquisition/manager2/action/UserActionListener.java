/*
 * Entry point for recording a user action by name, source, target and string key/value extras.
 */
package com.dalnorix.data.acquisition.manager2.action;

import java.util.Map;

public interface UserActionListener {
    void trackEvent(String event_name, String event_source, String event_target, Map<String, String> event_value);
}
