/*
 * Static holder for one IPluginLoader: setInstance installs or replaces it, and the other static
 * methods forward to it. While no loader is set they do nothing, and loadDiskPlugins returns
 * false.
 */
package com.dalnorix.evs.utils;

import com.dalnorix.plugins.app.interfaces.Callback;

public class PluginLoaderHelper {
    private static IPluginLoader pluginLoader = null;

    public static void setInstance(IPluginLoader loader){
        pluginLoader = loader;
    }

    public static void loadPlugins(Callback callback){
        if (pluginLoader != null){
            pluginLoader.loadPlugins(callback);
        }
    }

    public static void setAdapter(PluginManagerConfigAdapter adapter){
        // An adapter passed before setInstance is dropped, since nothing is stored here.
        if (pluginLoader != null){
            pluginLoader.setAdapter(adapter);
        }
    }

    public static boolean loadDiskPlugins(){
        if (pluginLoader != null){
            return pluginLoader.loadDiskPlugins();
        }
        return false;
    }

    public static void checkPluginUpgrade(){
        if (pluginLoader != null){
            pluginLoader.checkPluginUpgrade();
        }
    }

    public interface IPluginLoader {
        void loadPlugins(Callback callback);
        void setAdapter(PluginManagerConfigAdapter adapter);
        boolean loadDiskPlugins();
        void checkPluginUpgrade();
    }
}
