// Stand-in for the UI engine's services (the cache), written from the app's callers.
package com.dalnorix.xulapp.cache;

/** One cache entry: key, times, size, and the value (memory) or the file holding it (disk). */
public class XulCacheModel {
    final String key;
    long createTime;
    long lastAccessTime;
    long size;
    byte type;
    Object value;
    java.io.File file;

    XulCacheModel(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }
}
