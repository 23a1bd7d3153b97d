/*
 * Reads cumulative received-byte counters from android.net.TrafficStats, either device-wide or for
 * this app's uid, found through the package manager.
 */
package com.dalnorix.plugin.trafficstats;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalnorix.evs.App;

public class TrafficStatsUtils {
	private static final String TAG = TrafficStatsUtils.class.getSimpleName();

	public enum Type {
		TOTAL,
		APP
	}

	public static long getTrafficSize(TrafficStatsUtils.Type type) {
		try {
			// 获得该应用程序的包管理器
			PackageManager pm = App.getAppContext().getPackageManager();
			// 获得该应用程序的信息
			ApplicationInfo ai = pm.getApplicationInfo(App.getAppContext().getPackageName(), 0);
			// 该应用程序的 uid，用于查询其接收流量
			int uid = ai.uid;

			if (type == TrafficStatsUtils.Type.APP) {
				return android.net.TrafficStats.getUidRxBytes(uid);
			} else if (type == TrafficStatsUtils.Type.TOTAL) {
				return android.net.TrafficStats.getTotalRxBytes();
			}
		} catch (Exception e) {
			return 0;
		}
		return 0;
	}
}
