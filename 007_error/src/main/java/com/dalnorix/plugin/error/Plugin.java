/*
 * Plugin entry point whose constructor registers the error dialog behavior factory and adds a UI
 * page linking the dialog's page id, layout file and behavior name. The getters report a fixed id,
 * name and version.
 */
package com.dalnorix.plugin.error;

import com.dalnorix.evs.UiManager;
import com.dalnorix.plugins.app.interfaces.Buildable;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin implements Buildable {
    public static final String PLUGIN_NAME = "error";
    public static final int PLUGIN_VERSION = 1;
    public static final String PLUGIN_ID = "plugin://" + PLUGIN_NAME + "_dialog";

    public Plugin() {
        CommonErrorDialogBehavior.register();

        UiManager.addUiPage(CommonErrorDialogBehavior.PAGE_ID,
                CommonErrorDialogBehavior.XUL_LAYOUT_FILE,
                CommonErrorDialogBehavior.NAME);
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
