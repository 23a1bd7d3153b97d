/*
 * Base for loadable plugins. Identity comes from the abstract id, name and version methods, and
 * onLoaded loads the plugin's language entries. Navigation either goes to an injected action
 * handler or opens pages through BaseUiManager. setActionHandler must be called before start, and
 * the dex path stored here is what ExtBasePlugin scans for classes.
 */
package com.dalnorix.plugins.sdk;

import android.util.Log;

import com.dalnorix.plugins.app.content.CommandCenter;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.plugins.app.interfaces.CommandHandler;
import com.dalnorix.plugins.app.interfaces.IPluginActionHandler;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.utils.XulLog;

public abstract class BasePlugin extends XulPlugin {
	public static final String TAG = "BasePlugin";

	private IPluginActionHandler _launcher;

	/*
         插件dex文件的路径
     */
	protected String dexFilePath = null;

	public void setDexFilePath(String path) {
		this.dexFilePath = path;
	}

	public String getDexFilePath() {
		return this.dexFilePath;
	}

	@Override
	public String getName() {
		// LanguageHelper uses this name to build the path of the plugin's language asset.
		return getPluginName();
	}

	public void onLoaded() {
		Log.d(TAG, getPluginName() + "   " + getPluginVersion() + " is loaded");
		LanguageHelper.loadLanguage(this);
	}

	public void setActionHandler(IPluginActionHandler launcher) {
		_launcher = launcher;
	}

	public boolean start(PluginIntent<String> launchParam) {
		if (_launcher == null) {
			throw new IllegalStateException("_launcher = null, please set launcher on plugin manager when load this plugin.");
		}
		return _launcher.start(launchParam);
	}

	public boolean openPage(PluginIntent<String> launchParam) {
		// A nonzero flag is passed to handleIntentFlag, which does nothing unless overridden. It
		// counts as handled without opening any page.
		if (launchParam.getFlag() != 0) {
			handleIntentFlag(launchParam);
			return true;
		}

		String pageId = launchParam.getPageId();
		// An unknown page id returns false so the caller can tell that nothing was opened.
		if (!BaseUiManager.get().hasPage(pageId)) {
			return false;
		}

		XulDataNode dataNode = XulDataNode.obtainDataNode("ext_info");
		// The page receives its parameters as a page_info child of an ext_info node, built with an
		// empty third LaunchParam argument.
		dataNode.appendChild("page_info", new LaunchParam(launchParam.getConfigId(), launchParam.getPageId(), "", launchParam.getExtra()).build());

		BaseUiManager.get().openPage(pageId, dataNode);
		return true;
	}

	protected void handleIntentFlag(PluginIntent<String> launchParam) {

	}

	/**
	 * 注册命令响应
	 */
	protected void registerCommandHandler(CommandHandler commandHandler) {
		CommandCenter.get().registerHandler(commandHandler);
	}

	/**
	 * 获取插件id
	 */
	public abstract String getPluginId();

	/**
	 * 获取插件名称
	 */
	public abstract String getPluginName();

	/**
	 * 获取当前版本号
	 */
	public abstract int getPluginVersion();

	@Override
	public String toString() {
		return "Plugin{" + getPluginName() + '}';
	}
	
	public void onUpgrade(BasePlugin plugin) {
		XulLog.d(TAG,"plugin upgraded");
	}
}
