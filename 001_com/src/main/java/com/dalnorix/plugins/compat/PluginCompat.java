/*
 * Forwards a dex file path to a plugin's setDexFilePath.
 */
package com.dalnorix.plugins.compat;

import com.dalnorix.plugins.sdk.BasePlugin;

public class PluginCompat {
	public static void setDexFilePath(BasePlugin plugin, String path) {
		plugin.setDexFilePath(path);
	}
}
