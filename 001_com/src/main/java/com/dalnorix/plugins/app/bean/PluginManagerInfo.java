package com.dalnorix.plugins.app.bean;

import java.io.Serializable;

/**
 * The cached plugin-manager jar: its version and where it is stored. Kept in a cache domain,
 * hence Serializable.
 */
public class PluginManagerInfo implements Serializable {
    private final int version;
    private final String filePath;

    public PluginManagerInfo(int version, String filePath) {
        this.version = version;
        this.filePath = filePath;
    }

    public int getVersion() {
        return version;
    }

    public String getFilePath() {
        return filePath;
    }
}
