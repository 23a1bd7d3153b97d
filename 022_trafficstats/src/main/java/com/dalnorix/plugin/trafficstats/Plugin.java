/*
 * Identifies the traffic statistics plugin to the host and, when constructed, sets up its traffic
 * data provider and periodic uploader.
 */
package com.dalnorix.plugin.trafficstats;

import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin {
	public static final String PLUGIN_ID = "plugin://traffic-stats";
	public static final String PLUGIN_NAME = "traffic-stats";
	public static final int PLUGIN_VERSION = 1;

	public Plugin() {
		// Registered before the uploader starts, so upload queries have a provider to reach.
		TrafficStatsProvider.register();
		TrafficStats.INSTANCE.startUpload();
	}

	@Override
	public String getPluginId() {
		return PLUGIN_ID;
	}

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public int getPluginVersion() {
		return PLUGIN_VERSION;
	}
}
