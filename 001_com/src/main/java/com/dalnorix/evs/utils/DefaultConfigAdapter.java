/*
 * Loads plugin configuration from bundled assets. getPluginConfigs reads config/configs.json and
 * turns each child of data/plugin_manifest into a PluginConfig with optional plugin info.
 * loadPluginConfig reads config/<id>.xml into the global settings of EnvironmentsProvider, and the
 * latch it receives lets a caller wait until each requested config is loaded or dropped.
 */
package com.dalnorix.evs.utils;

import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.plugins.app.bean.PluginConfig;
import com.dalnorix.plugins.app.bean.PluginInfo;
import com.dalnorix.plugins.app.content.PluginCacheHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class DefaultConfigAdapter extends PluginManagerConfigAdapter {

    @Override
    public Set<PluginConfig> getPluginConfigs() {
        // configs stays null when the asset cannot be read or parsed, so callers then get null; a
        // missing manifest node gives an empty set instead.
        Set<PluginConfig> configs = null;
        try (InputStream in = PluginApplication.getAppInstance().xulGetAssets("config/configs.json")) {
            XulDataNode data = XulDataNode.buildFromJson(in);
            configs = parseManifest(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configs;
    }

    @Override
    public void loadPluginConfig(String configId, CountDownLatch latch) {
        try (InputStream in = PluginApplication.getAppInstance().xulGetAssets(
                String.format("config/%s.xml", configId))) {
            XulDataNode data = XulDataNode.build(in);
            EnvironmentsProvider.insertGlobalSetting(configId, data);
        } catch (Exception e){
            e.printStackTrace();
            // A failed load removes any setting already stored under this id.
            EnvironmentsProvider.removeGlobalConfig(configId);
        }
        // Counted down on every outcome, so the loader waiting on the latch goes on.
        latch.countDown();
    }

    private Set<PluginConfig> parseManifest(XulDataNode data){
        XulDataNode manifest = data.getChildNode("data", "plugin_manifest");
        Set<PluginConfig> sets = new HashSet<>();
        if (manifest != null){
            XulDataNode item = manifest.getFirstChild();
            while (item != null){
                PluginConfig config = parseConfig(item);
                sets.add(config);
                item = item.getNext();
            }
        }
        return sets;
    }

    private PluginConfig parseConfig(XulDataNode item){
        PluginConfig config = new PluginConfig();
        String configId = item.getAttributeValue("id");
        config.setId(configId);
        // Only the exact text "true" marks an entry; each entry's id is handed to
        // PluginCacheHelper, so with several entries the last one in manifest order is set last.
        config.setEntry("true".equals(item.getAttributeValue("entry")));
        if (config.isEntry()){
            PluginCacheHelper.setEntryConfigId(configId);
        }
        config.setPageName(item.getAttributeValue("name"));
        config.setPageId(item.getAttributeValue("page_id"));

        XulDataNode plugin = item.getChildNode("plugin");
        // Without a plugin child the config carries no PluginInfo.
        if (plugin != null){
            PluginInfo pInfo = new PluginInfo();
            pInfo.setId(plugin.getAttributeValue("id"));
            pInfo.setName(plugin.getAttributeValue("name"));
            pInfo.setUrl(plugin.getAttributeValue("url"));
            pInfo.setVersion(XulUtils.tryParseInt(plugin.getAttributeValue("version")));
            config.setpInfo(pInfo);
        }
        return config;
    }
}
