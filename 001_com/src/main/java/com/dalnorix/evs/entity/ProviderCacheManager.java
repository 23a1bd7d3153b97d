/*
 * Static facade over one eagerly created instance that holds a persistent cache domain, a memory
 * cache domain capped at 2 MiB, and a plain map. The persist and load methods write and read the
 * persistent domain. The cache and getCached methods use the map. The key constants at the end
 * name entries stored through these methods.
 */
package com.dalnorix.evs.entity;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderCacheManager {
    /**
     * Created during class initialization, so the first call to any static method builds both
     * cache domains.
     */
    static ProviderCacheManager _instance = new ProviderCacheManager();

    XulCacheDomain _memCache;
    XulCacheDomain _persistentCache;
    HashMap<String, Object> _tmpCache = new HashMap<String, Object>();

    public ProviderCacheManager() {
        // 1024 * 1024 * 2 = 2,097,152 bytes.
        _memCache = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_PROVIDER_MEMORY)
                .setDomainFlags(131072)
                .setMaxMemorySize(1024 * 1024 * 2)
                .build();

        _persistentCache = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_PROVIDER_PERSISTENT)
                .setDomainFlags(65553)
                .build();
    }

    public static void persistentString(String key, String val) {
        _instance._persistentCache.put(key, val);
    }

    public static String loadPersistentString(String key) {
        return _instance._persistentCache.getAsString(key);
    }

    public static void persistentXulDataNode(String key, XulDataNode val) {
        _instance._persistentCache.put(key, val);
    }

    public static void persistentMap(String key, Map val) {
        _instance._persistentCache.put(key, val);
    }

    public static Map loadPersistentMap(String key) {
        // The result is cast without a check, so a value stored under this key by another put
        // method, for example a String, throws ClassCastException here.
        return (Map) _instance._persistentCache.getAsObject(key);
    }

    public static XulDataNode loadPersistentXulDataNode(String key) {
        return (XulDataNode) _instance._persistentCache.getAsObject(key);
    }

    public static List<? extends Object> loadPersistentList(String key) {
        return (List<? extends Object>) _instance._persistentCache.getAsObject(key);
    }

    public static void cacheString(String key, String val) {
        // Strings and objects share one map, so a key set by cacheObject with a non-String value
        // makes getCachedString throw ClassCastException.
        _instance._tmpCache.put(key, val);
    }

    public static String getCachedString(String key) {
        return (String) _instance._tmpCache.get(key);
    }

    public static <T> void cacheObject(String key, T val) {
        _instance._tmpCache.put(key, val);
    }

    public static <T> T getCachedObject(String key) {
        // Unchecked cast: a wrong T is not caught here but fails where the caller uses the result
        // as T.
        return (T) _instance._tmpCache.get(key);
    }

    public static <T> void savePersistentObject(String key, T val) {
        _instance._persistentCache.put(key, val);
    }

    public static Object getPersistentObject(String key) {
        return _instance._persistentCache.getAsObject(key);
    }

    public static void removePersistentCache(String key) {
        _instance._persistentCache.remove(key);
    }

    public static final String ASPECT_RATIO = "aspect_ratio";
    public static final String MEDIA_QUALITY = "media_quality";
    public static final String CACHE_MEDIA_QUALITY_MAP = "media_quality_map";
}
