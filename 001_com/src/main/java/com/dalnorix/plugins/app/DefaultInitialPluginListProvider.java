/*
 * Supplies an empty initial plugin list and a fixed manager class name; PluginApplication
 * delegates both provider calls to an instance of this class.
 */
package com.dalnorix.plugins.app;

import java.util.ArrayList;
import java.util.List;

public class DefaultInitialPluginListProvider implements InitialPluginListProvider {

	private List<PluginItem> defaultList = new ArrayList<PluginItem>();

	@Override
	public List<PluginItem> getInitialPluginList() {
		// Returns the same mutable list on every call, empty unless a caller adds to it.
		return defaultList;
	}

	@Override
	public String getPluginManagerName() {
		// 插件管理器类名（带包名）
		return "com.dalnorix.plugin.manager.PluginManager";
	}

}
