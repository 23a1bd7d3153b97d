/*
 * Records, per resource id, the last time it was accessed. The time is stored as a decimal string
 * in a `XulCacheDomain` that allows up to 100000 entries and sets no lifetime. Timestamps only
 * move forward. A missing or unparsable entry reads as 0. `VideoCacheHelper` looks files up here
 * by lower-cased file name to order and evict them.
 */
package com.dalnorix.evs.schedulingcontrol.content.helper;

import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * 资源访问 监控
 */
public enum  ResourceAccessWatcher {
	INSTANCE;
	public static final String TAG = "ResourceAccessWatcher";
	private static final int MAX_FILE_COUNT = 100000;
	private static XulCacheDomain cacheDomain = XulCacheCenter
			.buildCacheDomain(28672)
			.setDomainFlags(262144)
			.setMaxFileCount(MAX_FILE_COUNT)
			.build();

	ResourceAccessWatcher() {
	}

	/**
	 * 设置指定资源的最后一次访问时间
	 * @param resourceId 资源id
	 * @param time 最后一次访问时间, 时间戳
	 */
	public void setVideoLastAccess(String resourceId, long time) {
		long videoLastAccessTime = getVideoLastAccessTime(resourceId);
		// An equal or older time is ignored. For example, with 2000 stored, a call with 1500 keeps
		// 2000.
		if (videoLastAccessTime < time) {
			cacheDomain.put(resourceId, String.valueOf(time));
			XulLog.d(TAG, "更新资源的最后访问时间  " + resourceId);
		} else {
			XulLog.d(TAG, "无需更新");
		}
	}

	public long getVideoLastAccessTime(String resourceId) {
		String asString = cacheDomain.getAsString(resourceId);
		// Returns 0 for unknown ids, so a file that was never accessed sorts as the oldest.
		return XulUtils.tryParseLong(asString, 0);
	}

}
