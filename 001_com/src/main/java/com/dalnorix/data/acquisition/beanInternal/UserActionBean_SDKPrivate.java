/*
 * A user action report: the shared fields, the event name, source, target and time, and a map of
 * text keys to text values.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.ReportInfo;

import java.util.HashMap;
import java.util.Map;

public class UserActionBean_SDKPrivate extends BaseBean_SDKPrivate {
    public String event_name;
    public String event_source;
    public String event_target;
    public String event_time;
    /**
     * Starts empty, so putEventValueAll never needs a null check. It merges new entries in, and a
     * later value replaces an earlier one under the same key.
     */
    public Map<String, String> event_value = new HashMap<>();

    public UserActionBean_SDKPrivate(ReportInfo info) {
        super(info);
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public void setEvent_source(String event_source) {
        this.event_source = event_source;
    }

    public void setEvent_target(String event_target) {
        this.event_target = event_target;
    }

    public void setEvent_time(String event_time) {
        this.event_time = event_time;
    }

    public void putEventValueAll(Map<String, String> values) {
        event_value.putAll(values);
    }
}
