/*
 * Describes a plugin by id, display name, download url and integer version. Equality and hashing
 * use id, url and version but not name, so two infos that differ only in name compare equal. The
 * two-argument constructor leaves url null and version 0.
 */
package com.dalnorix.plugins.app.bean;

public class PluginInfo {
    public String id;
    public String name;
    public String url;
    private int version;

    public PluginInfo(String id, String name, String url, int version) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.version = version;
    }

    public PluginInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public PluginInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PluginInfo that = (PluginInfo) o;

        // Version must match exactly, so raising the version gives a different PluginInfo and
        // therefore a different PluginConfig. A null id or url matches only another null.
        return version == that.version && !(id != null ? !id.equals(that.id) : that.id != null) && !(url != null ? !url.equals(that.url) : that.url != null);
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        // Hash covers id, url and version, the same fields equals checks, so objects that compare
        // equal always hash alike.
        result = 31 * result + version;
        return result;
    }

    @Override
    public String toString() {
        // Includes name even though equality ignores it, so two equal infos can print differently.
        return "PluginInfo{" +
                "id:'" + id + '\'' +
                ", name:'" + name + '\'' +
                ", url:'" + url + '\'' +
                ", version:" + version +
                '}';
    }
}
