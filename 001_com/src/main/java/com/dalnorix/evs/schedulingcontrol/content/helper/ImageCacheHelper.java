/*
 * Keeps preloaded images in two `XulCacheDomain` stores, each capped at 100 entries and seven days
 * of life. `keysDomain` holds mappings: contentId to url, and the cache key of a url back to its
 * contentId. `cacheDomain` holds the image bytes under a cache key. `preloadImage` records both
 * mappings on a background thread, then starts the load through `XulWorker`. `checkAndStoreImage`
 * keeps a stream only for keys already registered. Lookups such as `contains` and `checkValid` go
 * from contentId to url to cache key before touching the image store.
 */
package com.dalnorix.evs.schedulingcontrol.content.helper;

import android.text.TextUtils;

import com.dalnorix.evs.schedulingcontrol.content.ScheduleContentManager;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.cache.XulCacheModel;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 图片预加载辅助类
 */
public class ImageCacheHelper {
	public static final String TAG = "ImageCacheHelper";
	public static final boolean Debug = true;
	public static final int MAX_FILE_COUNT = 100;
	/**
	 * One thread, so preload jobs write their mappings in call order.
	 */
	private static Executor executor = Executors.newSingleThreadExecutor();

	public static final long CACHE_TIME_MILLIS = TimeUnit.DAYS.toMillis(7);


	/**
	 * Holds image bytes keyed by `getCacheKey(url)`; entries expire after `CACHE_TIME_MILLIS` or
	 * are dropped once the count passes `MAX_FILE_COUNT`.
	 */
	private static final XulCacheDomain cacheDomain = XulCacheCenter
			.buildCacheDomain(20480)
			.setDomainFlags(262144)
			.setMaxFileCount(MAX_FILE_COUNT)
			.setLifeTime(CACHE_TIME_MILLIS)
			.build();

	/**
	 * Holds only string mappings, with the same count and lifetime limits as the image store.
	 */
	private static final XulCacheDomain keysDomain = XulCacheCenter
			.buildCacheDomain(20481)
			.setDomainFlags(262144)
			.setMaxFileCount(MAX_FILE_COUNT)
			.setLifeTime(CACHE_TIME_MILLIS)
			.build();


	/**
	 * Stores the stream only when `keysDomain` already has an entry under this exact key. Any
	 * other key returns false and the stream is not consumed.
	 */
	public static final boolean checkAndStoreImage(String url, InputStream stream) {
		boolean contains = keysDomain.contains(url);
		if (!contains) {
			return false;
		}
		XulLog.d(TAG, "put cache:  " + url);
		cacheDomain.put(url, stream);
		return true;
	}

	/**
	 * Returns null when nothing is stored under this key.
	 */
	public static final InputStream checkAndLoadImage(String url) {
		if (!cacheDomain.contains(url)) {
			return null;
		}
		XulLog.d(TAG, "get cache:  " + url);
		return cacheDomain.getAsStream(url);
	}

	public static final void preloadImage(final String contentId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The url is resolved on the worker thread, so a caller that returns early may
				// find no mapping yet.
				String url = ScheduleContentManager.INSTANCE.fetchUrl(contentId, "0");
				XulLog.d(TAG, "preload image " + url);
				// 保存 contentId - url的映射关系
				keysDomain.put(contentId, url);

				// 反向映射
				String cacheKey = getCacheKey(url);
				// The reverse entry lets a store request that arrives under the cache key pass the
				// `keysDomain` check in `checkAndStoreImage`.
				keysDomain.put(cacheKey, contentId);

				XulWorker.loadData(url);
			}
		});
	}

	public static  boolean checkValid(String contentId) {
		// The url comes from `loadUrl`, which also accepts an id that is not registered directly.
		String url = loadUrl(contentId);
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		String cacheKey = getCacheKey(url);
		boolean contains = cacheDomain.contains(cacheKey);
		return contains;
	}

	public static  final List<XulCacheModel> getImagesCache(){
		Collection<XulCacheModel> allCaches = cacheDomain.getAllCaches();
		return new ArrayList<XulCacheModel>(allCaches);
	}

	/**
	 * Counts bytes by reading the stream to its end in 1 KB chunks; for example a 2500-byte entry
	 * reads 1024, 1024 and 452 bytes for 2500. A null stream gives 0, and an `IOException` returns
	 * the count reached so far.
	 */
	public static  long getDataSize(XulCacheModel model){
		InputStream stream = cacheDomain.getAsStream(model);
		if(stream == null){
			return 0;
		}
		long size = 0;
		byte[] data = new byte[1024];
		try {
			stream.reset();
			for(;;){
				int read = stream.read(data);
				if (read < 0) {
					break;
				}
				size+=read;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Empties only the image store. The mappings stay, so `contains` and `checkValid` return false
	 * until images are stored again.
	 */
	public static void clearAllFiles(){
		cacheDomain.clear();
	}

	/**
	 * Removes the image bytes but leaves both mappings for the id in `keysDomain`.
	 */
	public static void removeFile(String contentId){
		String url = keysDomain.getAsString(contentId);
		String cacheKey = getCacheKey(url);
		cacheDomain.remove(cacheKey);
	}


	public static int getFileCount(){
		return cacheDomain.count();
	}

	/**
	 * Every store and lookup must derive keys through this same function, or a stored image will
	 * not be found.
	 */
	public static String getCacheKey(String url){
		XulApplication appInstance = XulApplication.getAppInstance();
		String cacheKey = appInstance.xulCalCacheKey(url);
		return XulUtils.calMD5(cacheKey);
	}

	/**
	 * True only when the id has a url mapping and bytes are stored under that url's cache key.
	 */
	public static boolean contains(String contentId) {
		boolean contains = keysDomain.contains(contentId);
		if (!contains) {
			return false;
		}
		String url = keysDomain.getAsString(contentId);
		String cacheKey = getCacheKey(url);
		return cacheDomain.contains(cacheKey);
	}

	/**
	 * Tries a direct contentId lookup first. Otherwise it scans every `keysDomain` value and
	 * returns the first one whose `XulUtils.calMD5(getCacheKey(value))` equals `contentId`,
	 * ignoring case. It returns null when nothing matches.
	 */
	public static String loadUrl(String contentId) {
		if (keysDomain.contains(contentId)) {
			return keysDomain.getAsString(contentId);
		}
		Collection<XulCacheModel> all = keysDomain.getAllCaches();
		Iterator<XulCacheModel> iterator = all.iterator();
		while (iterator.hasNext()) {
			XulCacheModel cache = iterator.next();
			String url = keysDomain.getAsString(cache);
			if (contentId.equalsIgnoreCase(XulUtils.calMD5(getCacheKey(url)))) {
				return url;
			}
		}
		return null;
	}
}
