/*
 * Plugin entry point for the loading dialog, identified by the id, name and version constants
 * below. Building the plugin registers the dialog behavior and adds the UI page.
 */
package com.dalnorix.plugin.loading;

import com.dalnorix.evs.UiManager;
import com.dalnorix.plugins.app.interfaces.Buildable;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin implements Buildable {

    /**
     * 插件名称
     */
    public static final String PLUGIN_NAME = "loading";

    /**
     * 插件ID,唯一标记
     */
    public static final String PLUGIN_ID = "plugin://loading";

    /**
     * 插件版本
     */
    public static final int PLUGIN_VERSION = 1;

    public Plugin(){
        // The behavior factory is registered before the page is added, so the behavior name the
        // page points to is already known when the page is registered.
        LoadingDialogBehavior.register();
        UiManager.addUiPage(LoadingDialogBehavior.PAGE_ID, LoadingDialogBehavior.LAYOUT_FILE_PATH, LoadingDialogBehavior.NAME);
    }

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

}
