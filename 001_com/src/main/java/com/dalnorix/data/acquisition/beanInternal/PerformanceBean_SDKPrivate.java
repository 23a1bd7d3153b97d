/*
 * A performance report: the shared fields, an event name, source, target, time and duration, all
 * held as text, and a map of extra values.
 */
package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.data2.ReportInfo;

import java.util.HashMap;
import java.util.Map;

public class PerformanceBean_SDKPrivate extends BaseBean_SDKPrivate {
    public String p_event_name;
    public String p_event_source;
    public String p_event_target;
    public String p_event_time;
    public String p_event_duration;
    /**
     * Created empty along with the bean, so putEventValueAll only adds to it and never meets null;
     * the values may be any objects.
     */
    public Map<String, Object> event_value = new HashMap<>();

    public PerformanceBean_SDKPrivate(ReportInfo info) {
        super(info);
    }

    public void setP_event_name(String p_event_name) {
        this.p_event_name = p_event_name;
    }

    public void setP_event_source(String p_event_source) {
        this.p_event_source = p_event_source;
    }

    public void setP_event_target(String p_event_target) {
        this.p_event_target = p_event_target;
    }

    public void setP_event_time(String p_event_time) {
        this.p_event_time = p_event_time;
    }

    public void setP_event_duration(String p_event_duration) {
        this.p_event_duration = p_event_duration;
    }

    public void putEventValueAll(Map<String, Object> values) {
        // Merges rather than replaces: a key already present takes the new value, and passing a
        // null map throws.
        event_value.putAll(values);
    }
}
