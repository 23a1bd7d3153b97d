/*
 * Builds a fixed catalog of plugin class names bundled with the app and loads them as local
 * plugins. loadAll first calls register, which empties and refills the static name set, then loads
 * each class through XulPluginManager and keeps every successful result in a static map keyed by
 * the plugin's own reported name. hasThisPlugin answers lookups against that map, so it returns
 * false for everything until loadAll has run. Both collections are static and shared by all
 * callers.
 */
package com.dalnorix.evs.debug;

import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.plugins.app.interfaces.IPluginActionHandler;
import com.dalnorix.plugins.compat.PluginCompat;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xulapp.plugin.XulPluginManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PluginDebugHelper {
    /**
     * Fully qualified class names to load; as a HashSet it drops duplicate entries and iterates in
     * no set order, so plugins are not loaded in the order they are added.
     */
    private static Set<String> nativePlugins = new HashSet<String>();
    /**
     * Loaded plugins keyed by getPluginName(), not by class name; loadAll never clears it, so
     * entries from an earlier call stay until replaced under the same name.
     */
    private static Map<String, BasePlugin> localPlugins = new HashMap<String, BasePlugin>();

    /**
     * Clears the set before adding, so repeated calls leave the same contents rather than
     * accumulating; loadAll relies on this by calling it first.
     */
    public static void register() {
        nativePlugins.clear();
        nativePlugins.add("com.dalnorix.plugin.detail.Plugin");
        nativePlugins.add("com.dalnorix.plugin.disconnect.Plugin");
        nativePlugins.add("com.dalnorix.plugin.error.Plugin");
        nativePlugins.add("com.dalnorix.plugin.globalconfig.Plugin");
        nativePlugins.add("com.dalnorix.plugin.loading.Plugin");
        nativePlugins.add("com.dalnorix.plugin.main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.network.Plugin");
        nativePlugins.add("com.dalnorix.plugin.player.Plugin");
        nativePlugins.add("com.dalnorix.plugin.search.Plugin");
        nativePlugins.add("com.dalnorix.plugin.simplemain.Plugin");
        nativePlugins.add("com.dalnorix.plugin.upgrade.Plugin");
        nativePlugins.add("com.dalnorix.plugin.usercenter.Plugin");
        nativePlugins.add("com.dalnorix.plugin.videolist.Plugin");
        nativePlugins.add("com.dalnorix.plugin.history.Plugin");
        nativePlugins.add("com.dalnorix.plugin.prefetch.Plugin");
        nativePlugins.add("com.dalnorix.plugin.products.Plugin");
        nativePlugins.add("com.dalnorix.plugin.screensaver.Plugin");
        nativePlugins.add("com.dalnorix.plugin.purchasedialog.Plugin");
        nativePlugins.add("com.dalnorix.plugin.commondialog.Plugin");
        nativePlugins.add("com.dalnorix.plugin.ppfullscreen.Plugin");
        nativePlugins.add("com.dalnorix.plugin.haircare_videolist.Plugin");
        nativePlugins.add("com.dalnorix.plugin.haircare_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.haircare_detail.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hospital_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.plaintext.Plugin");
        nativePlugins.add("com.dalnorix.plugin.extweb.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hospital_videolist.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hospital_second_page.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hospital_film_page.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hospital_detail.Plugin");
        nativePlugins.add("com.dalnorix.plugin.videolist_base.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hotel_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hotel_videolist.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hotel_detail.Plugin");
        nativePlugins.add("com.dalnorix.plugin.seed_videolist.Plugin");
        nativePlugins.add("com.dalnorix.plugin.seed_detail.Plugin");
        nativePlugins.add("com.dalnorix.plugin.seed_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.park_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hotpot_videolist.Plugin");
        nativePlugins.add("com.dalnorix.plugin.electric_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hypertext_view.Plugin");
        nativePlugins.add("com.dalnorix.plugin.party_detail.Plugin");
        nativePlugins.add("com.dalnorix.plugin.party_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.party_videolist.Plugin");
        nativePlugins.add("com.dalnorix.plugin.party_videolist_poster.Plugin");
        nativePlugins.add("com.dalnorix.plugin.party_main_v2.Plugin");
        nativePlugins.add("com.dalnorix.plugin.party_detail_v2.Plugin");
        nativePlugins.add("com.dalnorix.plugin.party_videolist_v2.Plugin");
        nativePlugins.add("com.dalnorix.plugin.web_template.Plugin");
        nativePlugins.add("com.dalnorix.plugin.foot_massage_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.trafficstats.Plugin");
        nativePlugins.add("com.dalnorix.plugin.enterprise_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.market_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.nm_videolist.Plugin");
        nativePlugins.add("com.dalnorix.plugin.nm_ranking_list.Plugin");
        nativePlugins.add("com.dalnorix.plugin.nm_list_content.Plugin");
        nativePlugins.add("com.dalnorix.plugin.zhaopai.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hb_main_lightly.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hb_detail_lightly.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hb_hotel_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hb_hotel_videolist_lightly.Plugin");
        nativePlugins.add("com.dalnorix.plugin.web_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hotel_main_gold.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hotel_ibis_main.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hotel_ibis_detail.Plugin");
        nativePlugins.add("com.dalnorix.plugin.base.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hotel_videolist_gold.Plugin");
        nativePlugins.add("com.dalnorix.plugin.hotel_ibis_videolist.Plugin");
        nativePlugins.add("com.dalnorix.plugin.simple.Plugin");
        nativePlugins.add("com.dalnorix.plugin.little_splayer.Plugin");
        nativePlugins.add("com.dalnorix.plugin.test_ui.Plugin");
        nativePlugins.add("com.dalnorix.plugin.custom.Plugin");
    }

    /**
     * For each class name, a null result from loadLocalPlugin is skipped silently, so a class that
     * fails to load simply never appears in the map. Two classes reporting the same plugin name
     * leave only whichever one the set iterates to last.
     */
    public static void loadAll(IPluginActionHandler iPluginActionHandler) {
        register();
        for(String clazzName : nativePlugins) {
            BasePlugin plugin =  (BasePlugin) XulPluginManager.loadLocalPlugin(clazzName);
            if(plugin != null) {
                String name = plugin.getPluginName();
                localPlugins.put(name, plugin);
                // Points the plugin at the app's own package resource path, since these plugins
                // come from the app package rather than a separate dex file.
                PluginCompat.setDexFilePath(plugin, PluginApplication.getAppContext().getPackageResourcePath());
                // onLoaded runs before setActionHandler, so any handler lookup during onLoaded
                // still sees the plugin without the handler passed to loadAll.
                plugin.onLoaded();
                plugin.setActionHandler(iPluginActionHandler);
            }
        }
    }

    /**
     * Expects the name the plugin reports about itself, not the class name used in register.
     */
    public static boolean hasThisPlugin(String name) {
        return localPlugins.containsKey(name);
    }

}
