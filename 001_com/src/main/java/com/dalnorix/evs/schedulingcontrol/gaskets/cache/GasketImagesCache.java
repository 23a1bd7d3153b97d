/*
 * Keeps gasket images in their own cache domain, limited to 2000 files. preloadImage records a
 * content-id-to-URL mapping plus a URL_ marker keyed by the URL's MD5, then fetches the URL on a
 * background thread. store writes image bytes only for keys whose URL_ marker exists, and findUrl
 * looks up a URL by content id.
 */
package com.dalnorix.evs.schedulingcontrol.gaskets.cache;

import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GasketImagesCache {
    private static Executor executor = Executors.newSingleThreadExecutor();

    private static final int MAX_FILE_COUNT = 2000;

    private static final XulCacheDomain cacheDomain = XulCacheCenter.buildCacheDomain(20736)
            .setDomainFlags(262144)
            .setMaxFileCount(MAX_FILE_COUNT).build();


    public static String getCacheKey(String url) {
        return XulUtils.calMD5(XulApplication.getAppInstance().xulCalCacheKey(url));
    }

    public final static boolean store(String key, InputStream inputStream) {
        // Only URLs registered through preloadImage have a URL_ marker, so images for any other
        // URL are refused and false is returned.
        if (cacheDomain.contains("URL_" + key)) {
            XulLog.d("GasketImagesCache","store image file.");
            cacheDomain.put(key, inputStream);
            return true;
        }
        return false;
    }

    public final static InputStream load(String key) {
        // Returns null rather than an empty stream when the key is absent.
        if (!cacheDomain.contains(key)) {
            return null;
        }

        return cacheDomain.getAsStream(key);
    }

    private static void storeUrl(String imageUrl) {
        String urlKey = "URL_" + getCacheKey(imageUrl);
        cacheDomain.put(urlKey, imageUrl);
    }

    private static void storeId(String contentId, String imageUrl) {
        storeUrl(imageUrl);
        cacheDomain.put(contentId, imageUrl);
    }

    public static String findUrl(String contentId) {
        String result = cacheDomain.getAsString(contentId);
        return result;
    }

    public static void preloadImage(String contentId, final String url) {
        storeId(contentId, url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                XulWorker.loadData(url);
            }
        });
    }

}
