/*
 * Registers the upgrade dialog behaviour and the upgrade data provider, then adds the dialog page,
 * then touches the helper singleton so its scheduled checks and message subscriptions start.
 */
package com.dalnorix.plugin.upgrade;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.interfaces.Buildable;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin implements Buildable {

	public static final String PLUGIN_ID = "plugin://upgrade";
	public static final String PLUGIN_NAME = "upgrade";

	private static final int PLUGIN_VERSION = 4;

	public Plugin() {
		UpgradeDialog.register();
		UpgradeProvider.register();
		// Horizontal screens get the landscape layout file and other screens the vertical one,
		// both under the same page id.
		UiManager.addUiPage(UpgradeDialog.PAGE_ID, SystemUtil.isHorizontal() ?
						UpgradeDialog.LAYOUT_FILE_PATH : UpgradeDialog.LAYOUT_FILE_PATH_V,
				UpgradeDialog.NAME);
		// 触发辅助单例创建
		UpgradeHelper.getInstance();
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
