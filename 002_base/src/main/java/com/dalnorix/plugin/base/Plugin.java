package com.dalnorix.plugin.base;

import com.dalnorix.plugin.base.detail.DetailDataProvider;
import com.dalnorix.plugin.base.render.XulCommonTimeRender;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin {
    @Override
    public String getPluginId() {
        return "@plugin://base";
    }

    @Override
    public String getPluginName() {
        return "base";
    }

    @Override
    public int getPluginVersion() {
        return 1;
    }

    /**
     * Registering in the constructor makes the detail data provider and the time render available
     * as soon as the plugin object exists.
     */
    public Plugin() {
        DetailDataProvider.register();
        XulCommonTimeRender.register();
    }
}
