package com.dalnorix.data.acquisition.beanInternal;

import com.dalnorix.data.acquisition.beanExternal.BaseBeanExternal;

import java.util.HashMap;
import java.util.Map;

/**
 * One user action on its way to the user-action reporter.
 */
public class UserActionData implements BaseBeanExternal {
    public String event_name;
    public String event_source;
    public String event_target;
    public String event_time;
    public String page_sid;
    public Map<String, String> event_value = new HashMap<>();

    /**
     * The values are kept as their text.
     */
    public void putAllEventValue(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            event_value.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }
}
