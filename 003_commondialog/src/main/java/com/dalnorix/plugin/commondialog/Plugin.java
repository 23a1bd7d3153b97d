/*
 * Plugin entry point: the constructor registers the dialog behavior and then adds its page, tying
 * PAGE_ID to the layout file and behavior NAME. The getters return the fixed id, name and version.
 */
package com.dalnorix.plugin.commondialog;

import com.dalnorix.evs.UiManager;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin {
    public static final String PLUGIN_NAME = "commondialog";
    public static final int PLUGIN_VERSION = 1;
    public static final String PLUGIN_ID = "plugin://common_dialog";

    public Plugin() {
        CommonDialogBehavior.register();

        UiManager.addUiPage(CommonDialogBehavior.PAGE_ID, CommonDialogBehavior.XUL_LAYOUT_FILE, CommonDialogBehavior.NAME);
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
