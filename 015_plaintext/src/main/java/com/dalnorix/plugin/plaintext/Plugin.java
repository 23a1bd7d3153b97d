/*
 * Declares the plugin's id, name and version, and at construction registers a factory under
 * "plain_text" with ControllableManager; every create call returns the same PlainTextFacade after
 * giving it the caller's event callback.
 */
package com.dalnorix.plugin.plaintext;

import com.dalnorix.evs.schedulingcontrol.ControllableManager;
import com.dalnorix.evs.schedulingcontrol.base.Controllable;
import com.dalnorix.evs.schedulingcontrol.base.EventCallback;
import com.dalnorix.plugins.sdk.BasePlugin;

/**
 * Registers the scrolling-text overlay as the "plain_text" controllable that ControllerCenter routes to.
 */
public class Plugin extends BasePlugin {
    public static final String PLUGIN_ID = "plugin://plaintext";
    public static final String PLUGIN_NAME = "plaintext";
    public static final int PLUGIN_VERSION = 1;

    /**
     * One facade per Plugin instance; because the factory reuses it, each create call replaces the
     * callback set by the previous one.
     */
    private PlainTextFacade mPlainTextFacade = new PlainTextFacade("plain_text");

    public Plugin() {
        ControllableManager.registerObject("plain_text", new ControllableManager.IControllableFactory() {
            @Override
            public Controllable create(EventCallback callback) {
                // The callback is set before the facade is returned, so the caller never receives
                // it without one.
                mPlainTextFacade.setCallback(callback);
                return mPlainTextFacade;
            }
        });
    }

    @Override
    public String getPluginId() {
        // Same constant as the public field, so both ways of reading the id agree.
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
