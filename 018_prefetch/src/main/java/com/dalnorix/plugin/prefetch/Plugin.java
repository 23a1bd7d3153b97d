/*
 * Plugin entry point that reports a fixed id, name and version; building it sets up the shared
 * prefetch instance and its focus client.
 */
package com.dalnorix.plugin.prefetch;

import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin {
	public static final String PLUGIN_ID = "plugin://preload";
	public static final String NAME = "prefetch";
	public static final int VERSION = 1;

	public Plugin() {
		SmartDataPrefetch.init(this);
		// This has to run after init, because registration adds the client to the instance that
		// init creates.
		SmartDataPrefetch.registerClient(UiActionPrefetchClient.class.getName());
	}

	@Override
	public String getPluginId() {
		return PLUGIN_ID;
	}

	@Override
	public String getPluginName() {
		return NAME;
	}

	@Override
	public int getPluginVersion() {
		return VERSION;
	}
}
