/*
 * Declares what an app supplies at startup: a list of built-in plugin items and the fully
 * qualified class name of the plugin manager. Each item carries a name and an optional file;
 * AssetsPlugin sets only the name, while FilePlugin can set both.
 */
package com.dalnorix.plugins.app;

import java.io.File;
import java.util.List;

/**
 * 需要控制内建插件列表，可以实现此接口将返回结果交给
 * <code>PluginApplication</code> 处理。或者直接继承<code>PluginApplication</code>来控制内建插件列表。
 */
public interface InitialPluginListProvider {
	/**
	 * 返回内建插件列表。
	 * 
	 * @return 内建插件列表
	 */
	public List<PluginItem> getInitialPluginList();

	/**
	 * 返回插件管理器类名。
	 * 
	 * @return 插件管理器类名，带包名。
	 */
	public String getPluginManagerName();

	/**
	 * Package-private base whose protected fields the subclasses fill; PluginApp only acts on
	 * AssetsPlugin items and skips the rest.
	 */
	static class PluginItem {
		protected String name;
		protected File file;

		public String getName() {
			return name;
		}

		public File getFile() {
			return file;
		}
	}

	public static class AssetsPlugin extends PluginItem {

		public AssetsPlugin(String name) {
			this.name = name;
		}

	}

	public static class FilePlugin extends PluginItem {
		public FilePlugin() {
		}

		public FilePlugin(String name, File file) {
			this.name = name;
			this.file = file;
		}
	}
}
