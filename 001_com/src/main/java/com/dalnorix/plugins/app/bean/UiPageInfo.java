/*
 * Pairs a page id with its xul layout file, an optional behavior name and an optional page class.
 * Only pageId and xulFile take part in equality and hashing.
 */
package com.dalnorix.plugins.app.bean;

/**
 * <p/>
 * 描述：ui页面信息
 */
public class UiPageInfo {
    public String pageId;
    public String xulFile;
    public String behavior;
    public Class<?> pageClass;

    public UiPageInfo(String pageId, String xulFile, String behavior, Class<?> pageClass) {
        this.pageId = pageId;
        this.xulFile = xulFile;
        this.behavior = behavior;
        this.pageClass = pageClass;
    }

    public UiPageInfo(String pageId, String xulFile, String behavior) {
        this.pageId = pageId;
        this.xulFile = xulFile;
        this.behavior = behavior;
    }

    /**
     * Sets behavior to null explicitly and leaves pageClass null.
     */
    public UiPageInfo(String pageId, String xulFile){
        this.pageId = pageId;
        this.xulFile = xulFile;
        this.behavior = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UiPageInfo that = (UiPageInfo) o;

        // Behavior and pageClass are ignored, so two entries with the same page id and xul file
        // are equal even when their behaviors or classes differ.
        return !(pageId != null ? !pageId.equals(that.pageId) : that.pageId != null) && !(xulFile != null ? !xulFile.equals(that.xulFile) : that.xulFile != null);
    }

    @Override
    public int hashCode() {
        int result = pageId != null ? pageId.hashCode() : 0;
        result = 31 * result + (xulFile != null ? xulFile.hashCode() : 0);
        return result;
    }
}
