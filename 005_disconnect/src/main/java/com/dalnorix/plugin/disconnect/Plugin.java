/*
 * Plugin entry point whose constructor registers the disconnect dialog's behavior factory, then
 * adds its UI page, linking page id, layout file and behavior name. It reports a fixed id, name
 * and version.
 */
package com.dalnorix.plugin.disconnect;

import com.dalnorix.evs.UiManager;
import com.dalnorix.plugins.app.interfaces.Buildable;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin implements Buildable {

    public static final String PLUGIN_NAME = "disconnect";

    public static final String PLUGIN_ID = "plugin://"+PLUGIN_NAME+"-dialog";

    public static final int PLUGIN_VERSION = 1;

    public Plugin() {
        // Runs on every construction, so each new Plugin registers again; the behavior is
        // registered before the page that names it.
        DisconnectDialog.register();
        UiManager.addUiPage(DisconnectDialog.PAGE_ID,
                DisconnectDialog.XUL_LAYOUT_FILE,
                DisconnectDialog.NAME);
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
