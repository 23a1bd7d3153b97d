/*
 * Exposes fixed id, name and version values to the plugin SDK, and constructing the plugin calls
 * the video-list provider's registration, so each new instance repeats that registration step.
 */
package com.dalnorix.plugin.videolist_base;

import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin {
    public static final String PLUGIN_ID = "plugin://videolist-base";
    public static final String PLUGIN_NAME = "videolist-base";
    public static final int PLUGIN_VERSION = 1;

    public Plugin() {
        VideoListDataBaseProvider.register();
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
