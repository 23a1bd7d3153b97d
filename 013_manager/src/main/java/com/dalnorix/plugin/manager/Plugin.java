/*
 * Plugin entry point for "manager", version 7. Its constructor registers the welcome page, the
 * page_welcome layout chosen by screen orientation, and the upgrade and welcome providers.
 * onLoaded then sets up debugging, loads debug plugins through PluginManager and creates the
 * PluginLoader singleton. start forwards intents to PluginManager.
 */
package com.dalnorix.plugin.manager;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.activities.WelcomeActivity;
import com.dalnorix.evs.debug.PluginDebugHelper;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugin.manager.welcome.WelcomePage;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.app.interfaces.Buildable;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin implements Buildable {

    public static final String PLUGIN_NAME = "manager";
    public static final int PLUGIN_VERSION = 7;
    public static final String PLUGIN_ID = "plugin://@" + PLUGIN_NAME;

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

    public Plugin() {
        WelcomePage.register(this);
        // The horizontal or vertical welcome layout is picked once, at construction.
        UiManager.addUiPage("page_welcome",
                SystemUtil.isHorizontal() ? "file:///.assets/plugin/manager/xul_welcome_page.xml"
                        : "file:///.assets/plugin/manager/xul_welcome_page_v.xml",
                "WelcomePage", WelcomeActivity.class);
        PluginUpgradeProvider.register();
        WelcomeProvider.register();
    }

    @Override
    public void onLoaded(){
        super.onLoaded();
        PluginManager.registerDebugHelper();
        UiManager.get();
        PluginDebugHelper.loadAll(PluginManager.instance());
        // The first i() call builds the loader, and that constructor registers it with
        // PluginLoaderHelper.
        PluginLoader.i();
    }

    public boolean start(PluginIntent intent) {
        return PluginManager.instance().start(intent);
    }
}
