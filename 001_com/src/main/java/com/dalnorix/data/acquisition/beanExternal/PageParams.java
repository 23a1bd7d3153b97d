/*
 * Describes one page: its id, the source of the event and its PageEventValue values. All three are
 * fixed by the constructor and read through getters, with no setters.
 */
package com.dalnorix.data.acquisition.beanExternal;

import java.io.Serializable;

public class PageParams implements Serializable {
    private String pageId;
    private String eventSource;
    private PageEventValue eventValue;

    public PageParams(String pageId, String eventSource, PageEventValue eventValue) {
        this.pageId = pageId;
        this.eventSource = eventSource;
        this.eventValue = eventValue;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEventSource() {
        return eventSource;
    }

    public PageEventValue getEventValue() {
        return eventValue;
    }
}
