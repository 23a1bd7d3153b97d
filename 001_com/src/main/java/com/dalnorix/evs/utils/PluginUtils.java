/*
 * Decides whether a plugin needs an upgrade by comparing an offered version with that of the
 * installed plugin found by name. The PluginInfo and File overloads first get the name and
 * version, the File one by parsing the downloaded file.
 */
package com.dalnorix.evs.utils;

import com.dalnorix.plugins.app.bean.PluginInfo;
import com.dalnorix.plugins.app.utils.PluginInfoParser;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.plugin.XulPluginManager;

import java.io.File;

/**
 * 插件管理工具类
 */
public class PluginUtils {

    /**
     * 检查是否需要更新
     * @param name 插件名称
     * @param version  版本号
     * @return boolean 是否更新
     */
    public static boolean checkUpgrade(String name, int version){
        XulPlugin plugin = XulPluginManager.findPluginByName(name);
        // Installed version 3 offered 4 gives true, offered 3 gives false; with no plugin of that
        // name the answer is true.
        if (plugin != null){
            assert plugin instanceof BasePlugin;
            return ((BasePlugin) plugin).getPluginVersion() < version;
        }
        return true;
    }

    /**
     * 检查是否需要更新
     * @param pInfo 插件信息
     * @return boolean 是否更新
     */
    public static boolean checkUpgrade(PluginInfo pInfo){
        // With no info there is nothing to compare, so no upgrade is reported.
        if (pInfo == null){
            return false;
        }
        String pName = pInfo.getName();
        int version = pInfo.getVersion();
        return checkUpgrade(pName, version);
    }

    /**
     * 检查插件文件是否需要更新
     * @param pluginFile 插件下载文件
     * @return boolean 是否更新
     */
    public static boolean checkUpgrade(File pluginFile){
        if (pluginFile == null){
            return false;
        }
        PluginInfo pInfo = PluginInfoParser.parse(pluginFile);
        return checkUpgrade(pInfo);
    }
}
