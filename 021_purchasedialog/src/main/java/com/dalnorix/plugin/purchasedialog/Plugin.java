/*
 * Plugin entry point whose constructor registers the purchase dialog behavior and adds its page,
 * so the page id, layout file and behavior name become known to the UI manager.
 */
package com.dalnorix.plugin.purchasedialog;

import com.dalnorix.evs.UiManager;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin {
	public final static String PLUGIN_ID = "plugin://purchaseDialog";

	@Override
	public String getPluginId() {
		return PLUGIN_ID;
	}

	public final static String PLUGIN_NAME = "purchasedialog";

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	public final static int PLUGIN_VERSION = 1;

	@Override
	public int getPluginVersion() {
		return PLUGIN_VERSION;
	}

	public Plugin() {
		// Registers the behavior factory first, since the page added next refers to it by NAME.
		PurchaseDialog.register();
		UiManager.addUiPage(PurchaseDialog.PAGE_ID, PurchaseDialog.XUL_LAYOUT_FILE, PurchaseDialog.NAME);
	}
}
