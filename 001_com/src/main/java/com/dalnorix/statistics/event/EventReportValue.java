/*
 * Base for analytics events: a subclass builds the key-value payload, and report sends it to
 * STCBigData.onEvent with the event name fixed at construction and the source and target, which
 * stay null until set.
 */
package com.dalnorix.statistics.event;

import com.dalnorix.data.acquisition.STCBigData;

import java.util.Map;

public abstract class EventReportValue {
    private String eventName;
    private String eventSource;
    private String eventTarget;

    public EventReportValue(String eventName) {
        this.eventName = eventName;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public void setEventTarget(String eventTarget) {
        this.eventTarget = eventTarget;
    }

    protected void report() {
        Map<String, String> eventValue = buildEventValue();
        STCBigData.onEvent(eventName, eventSource, eventTarget, eventValue);
    }

    protected abstract Map<String, String> buildEventValue();
}
