// Stand-in for the UI engine's services (plugins), written from the app's callers.
package com.dalnorix.xulapp.plugin;

/** A plugin, made by XulPluginManager with its no-argument constructor and registered under getName(). */
public class XulPlugin {
    public String getName() {
        return getClass().getName();
    }

    /** Called once after loading, by whoever loaded the plugin (the manager does not call it). */
    public void onLoaded() {
    }
}
