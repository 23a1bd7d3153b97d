/*
 * Keeps a process-wide static set of PluginConfig entries and looks them up by config id, page id
 * or plugin name. Each lookup is a linear scan returning the first match found in the set's
 * iteration order. registerConfig relies on PluginConfig equality, which uses id plus plugin info,
 * so it can hold two entries with one id if their plugin infos differ. registerConfigAll goes
 * through _register, which first drops any entry with that id so the newest config replaces it.
 */
package com.dalnorix.plugins.app.content;

import android.text.TextUtils;

import com.dalnorix.plugins.app.bean.PluginConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * <p/>
 * 描述：插件配置管理
 */
public class AppPluginConfigs {
    public static final String TAG = "AppPluginConfigs";

    private static final Set<PluginConfig> configs = new HashSet<>();

    /**
     * 注册插件配置
     *
     * @param config PluginConfig
     * @return 是否添加成功
     */
    public static final boolean registerConfig(PluginConfig config) {
        // Returns false and keeps the existing entry when an equal config is already present.
        return configs.add(config);
    }

    public static PluginConfig getConfigById(String configId) {
        for (PluginConfig config : configs) {
            if (config != null && config.getId() != null && config.getId().equals(configId)) {
                return config;
            }
        }
        return null;
    }

    public static PluginConfig getConfigByPageId(String pageId) {
        for (PluginConfig config : configs) {
            if (config.getPageId().equals(pageId)) {
                return config;
            }
        }
        return null;
    }

    public static PluginConfig getConfigByPluginName(String pluginName) {
        for (PluginConfig config : configs) {
            if (config.getPInfo() != null && config.getPInfo().getName() != null
                    && config.getPInfo().getName().equals(pluginName)) {
                return config;
            }
        }
        return null;
    }

    public static Set<PluginConfig> getAll() {
        // Returns a copy, so callers can iterate or change it without affecting the registry.
        return new HashSet<>(configs);
    }

    public static void removeConfig(String configId) {
        PluginConfig config = getConfigById(configId);
        if (config != null) {
            configs.remove(config);
        }
    }

    public static void removeAll() {
        configs.clear();
    }

    /**
     * The parameter shadows the static field, so the loop reads the caller's set while _register
     * writes the static one.
     */
    public static final void registerConfigAll(Set<PluginConfig> configs) {
        for (PluginConfig config : configs) {
            _register(config);
        }
    }
    /**
     * 注册插件配置
     * 如果插件已存在，会先删除之前的纪录，再重新添加最新的配置
     *
     * @param config PluginConfig
     */
    private static boolean _register(PluginConfig config) {
        // Rejects a null config or a null or empty id by returning false.
        if (config == null || TextUtils.isEmpty(config.getId())) {
            return false;
        }
        // Removing by id first means a newer version replaces the old one. For example,
        // registering id a with version 2 after version 1 leaves only the version 2 entry.
        removeConfig(config.getId());
        return configs.add(config);
    }
}
