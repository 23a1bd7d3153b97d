/*
 * Gives BasePlugin this plugin's fixed identity: each override returns one of the three constants,
 * so the id, name and version never vary between calls or instances.
 */
package com.dalnorix.plugin.globalconfig;

import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin {
	public static final String PLUGIN_ID = "plugin://global_config";
	public static final String PLUGIN_NAME = "globalconfig";
	public static final int PLUGIN_VERSION = 2;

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
