// Stand-in for the UI engine's services (the cache), written from the app's callers.
package com.dalnorix.xulapp.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Cache domains by id: buildCacheDomain(id).setDomainFlags(f)...build() opens (or returns) the domain. */
public class XulCacheCenter {
    static final Map<Integer, XulCacheDomain> domains = new ConcurrentHashMap<>();

    public static XulCacheDomain.Builder buildCacheDomain(int domainId) {
        return new XulCacheDomain.Builder(domainId);
    }

    public static XulCacheDomain getCacheDomain(int domainId) {
        return domains.get(domainId);
    }
}
