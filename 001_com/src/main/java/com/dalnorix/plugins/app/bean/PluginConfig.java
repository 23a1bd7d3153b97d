/*
 * Holds one plugin page configuration: a config id, the page to show, whether it is an entry page,
 * and the plugin it belongs to. Equality and hashing use only the id and the plugin info, so a set
 * of configs treats two configs that differ only in page fields as the same entry.
 */
package com.dalnorix.plugins.app.bean;

public class PluginConfig {
    private String id;        // config id
    private String pageId;    // 要展示的pageId
    private String pageName;  // 要展示页面的跳转Id
    private boolean entry;    // 是否是入口页
    private PluginInfo pInfo; // 插件信息

    public PluginConfig(String id, String pageId, String pageName, boolean entry, PluginInfo pInfo) {
        this.id = id;
        this.pageId = pageId;
        this.pageName = pageName;
        this.entry = entry;
        this.pInfo = pInfo;
    }

    public PluginConfig() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public boolean isEntry() {
        return entry;
    }

    public void setEntry(boolean entry) {
        this.entry = entry;
    }

    public PluginInfo getPInfo() {
        return pInfo;
    }

    public void setpInfo(PluginInfo pInfo) {
        this.pInfo = pInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PluginConfig that = (PluginConfig) o;

        // Null-safe comparison where a null id or pInfo matches only another null. The pageId,
        // pageName and entry fields are ignored, and pInfo equality in turn depends on its id, url
        // and version.
        return !(id != null ? !id.equals(that.id) : that.id != null) && !(pInfo != null ? !pInfo.equals(that.pInfo) : that.pInfo != null);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, with a null field counting as 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (pInfo != null ? pInfo.hashCode() : 0);
        return result;
    }
}
