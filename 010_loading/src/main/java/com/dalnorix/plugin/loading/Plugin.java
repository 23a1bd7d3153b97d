/*
 * Declares the loading plugin, which reports a fixed id, name and version. Its constructor
 * registers the loading dialog behavior and adds the loading page. The page gets the horizontal or
 * vertical layout and is tied to the behavior's NAME.
 */
package com.dalnorix.plugin.loading;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.interfaces.Buildable;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin implements Buildable {
    public static final String PLUGIN_ID = "plugin://loading";
    public static final String PLUGIN_NAME = "loading";
    public static final int PLUGIN_VERSION = 1;

    @Override
    public String getPluginId() {
        return PLUGIN_ID;
    }

    @Override
    public int getPluginVersion() {
        return PLUGIN_VERSION;
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    public Plugin() {
        // Registering first means the behavior name passed to addUiPage on the next line is
        // already known to XulBehaviorManager.
        LoadingDialogBehavior.register();
        // pick the layout matching the screen orientation
        UiManager.addUiPage(LoadingDialogBehavior.PAGE_ID, SystemUtil.isHorizontal() ? LoadingDialogBehavior.LAYOUT_FILE_PATH : LoadingDialogBehavior.LAYOUT_FILE_PATH_V, LoadingDialogBehavior.NAME);
    }
}
