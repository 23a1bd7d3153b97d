/*
 * Manages plugin jar files on disk and a few persisted values. Downloaded plugins go in the
 * private plugins directory, the manager jar in manager, and jars copied from assets in assets.
 * Each file name is an MD5 of id, version and url plus .jar, with ASSETS_ and OLD_ prefixes
 * telling the groups apart. Persisted values such as the entry id, welcome id and manager info go
 * through one cache domain built in the static initializer and reached through the private
 * singleton. The directory fields are resolved when the class loads, so
 * PluginApplication.getAppInstance() must already return the application by then.
 */
package com.dalnorix.plugins.app.content;

import android.content.Context;

import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.plugins.app.bean.PluginInfo;
import com.dalnorix.plugins.app.bean.PluginManagerInfo;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.plugins.app.utils.PluginInfoParser;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 对插件相关的磁盘操作
 */
public class PluginCacheHelper {
    //存放插件的目录
    private static final File PLUGIN_CACHE_DIR = PluginApplication.getAppInstance().getDir("plugins", Context.MODE_PRIVATE);
    //存放manager的目录
    private static final File PLUGIN_MANAGER_DIR = PluginApplication.getAppInstance().getDir("manager", Context.MODE_PRIVATE);
    //存放assets的目录
    private static final File PLUGIN_ASSETS_DIR = PluginApplication.getAppInstance().getDir("assets", Context.MODE_PRIVATE);
    private static final String CACHE_KEY_PLUGIN_MANAGER = "@plugin_manager_info";
    private static final int CACHE_ID = 13056;
    private static final String CACHE_KEY_LOCAL_ENTRY_ID = "@plugins_local_entryId";
    private static final String CACHE_KEY_LOCAL_WELCOME_ID = "@plugins_local_welcome";
    private static final XulCacheDomain _persistentCache;
    static PluginCacheHelper _instance = new PluginCacheHelper();
    public static final String ASSETS_PREFIX = "ASSETS_";
    public static final String OLD_PREFIX = "OLD_";

    private PluginCacheHelper() {
    }

    static {
        // Built once per class load; every persistent and loadPersistent call reads and writes
        // this one domain.
        _persistentCache = XulCacheCenter.buildCacheDomain(CACHE_ID).setDomainFlags(65552).build();
    }

    public static <T> void persistent(String key, T t) {
        _instance._persistent(key, t);
    }

    public static <T> void persistent(String key, String t) {
        _instance._persistent(key, t);
    }

    private <T> void _persistent(String key, T t) {
        _persistentCache.put(key, t);
    }

    private void _persistent(String key, String t) {
        _persistentCache.put(key, t);
    }

    public static <T> T loadPersistent(String key, T defValue) {
        return _instance._loadPersistent(key, defValue);
    }

    public static String loadPersistentString(String key, String defValue) {
        return _instance._loadPersistentString(key, defValue);
    }

    private String _loadPersistentString(String key, String defValue) {
        // A missing key yields defValue; loadEntryId and loadWelcomeId pass an empty string as
        // that default.
        String value = _persistentCache.getAsString(key);
        if (value != null) {
            return value;
        }
        return defValue;
    }

    @SuppressWarnings("unchecked")
    private <T> T _loadPersistent(String key, T defValue) {
        // The cast is unchecked because of erasure, so a stored value of another type fails at the
        // caller's assignment rather than here. A missing key yields defValue.
        T value = (T) _persistentCache.getAsObject(key);
        if (value != null) {
            return value;
        }
        return defValue;
    }

    /* 获取插件的保存名 包名版本MD5.jar 保存*/
    private static final String buildPluginFileName(PluginInfo pluginInfo) {
        StringBuilder sb = new StringBuilder();
        // Joins id, version and url with no separator. For example, id p, version 3 and url u hash
        // the string p3u. Changing any of the three gives a new file name, so each version is
        // cached in its own file.
        sb.append(pluginInfo.getId()).append(pluginInfo.getVersion()).append(pluginInfo.getUrl());
        String fileName = XulUtils.calMD5(sb.toString());
        return fileName.concat(".jar");
    }

    /* 获取插件保存的文件对象 */
    public static final File getPluginFile(PluginInfo pluginInfo) {
        String fileName = buildPluginFileName(pluginInfo);
        return new File(PLUGIN_CACHE_DIR, fileName);
    }

    /* 获取 assets目录copy的插件的保存名 包名版本MD5.jar 保存*/
    private static final File getPluginFileForAssetsJar(PluginInfo mPluginBean) {
        // The ASSETS_ prefix is what getAllAssetsPluginFile filters on.
        String fileName = ASSETS_PREFIX + buildPluginFileName(mPluginBean);
        return new File(PLUGIN_ASSETS_DIR, fileName);
    }

    /**
     * 返回插件文件列表
     * 返回所有的插件，包括老的插件
     */
    public static List<File> getAllPluginFile() {
        // Result order is assets copies, then current downloads, then files marked old.
        List<File> tempFile = new ArrayList<File>();
        List<File> assetsPlugin = getAllAssetsPluginFile();
        List<File> remotePlugin = getAllRemoteCachePluginFile();
        List<File> oldPlugin = getAllOldPluginFile();
        tempFile.addAll(assetsPlugin);
        tempFile.addAll(remotePlugin);
        tempFile.addAll(oldPlugin);
        return tempFile;
    }

    public static List<File> getAllRemoteCachePluginFile() {
        File[] listFiles = PLUGIN_CACHE_DIR.listFiles();
        List<File> tempFile = new ArrayList<File>();
        for (File temp : listFiles) {
            // Excludes both prefixed groups and any non-jar file, leaving only current downloaded
            // jars.
            if (temp.exists() && temp.getName().endsWith(".jar") && !temp.getName().startsWith(ASSETS_PREFIX) && !temp.getName().startsWith(OLD_PREFIX)) {
                tempFile.add(temp);
            }
        }
        return tempFile;
    }

    public static List<File> getAllAssetsPluginFile() {
        File[] listFiles = PLUGIN_ASSETS_DIR.listFiles();
        List<File> tempFile = new ArrayList<File>();
        for (File temp : listFiles) {
            if (temp.exists() && temp.getName().endsWith(".jar") && temp.getName().startsWith(ASSETS_PREFIX)) {
                tempFile.add(temp);
            }
        }
        return tempFile;
    }

    public static List<File> getAllOldPluginFile() {
        File[] listFiles = PLUGIN_CACHE_DIR.listFiles();
        List<File> tempFile = new ArrayList<File>();
        for (File temp : listFiles) {
            // Old jars are recognised only by the OLD_ prefix that markPluginFileOld adds.
            if (temp.exists() && temp.getName().endsWith(".jar") && temp.getName().startsWith(OLD_PREFIX)) {
                tempFile.add(temp);
            }
        }
        return tempFile;
    }

    /* 获取插件管理器的保存文件 manager.jar */
    public static File getPluginManagerFile() {
        // Fixed name; copyAssetsManagerPluginFile deletes and rewrites this file each time.
        return new File(PLUGIN_MANAGER_DIR, "manager.jar");
    }

    public static void setEntryConfigId(String key) {
        persistent(CACHE_KEY_LOCAL_ENTRY_ID, key);
    }

    public static void setWelcomeId(String key) {
        persistent(CACHE_KEY_LOCAL_WELCOME_ID, key);
    }

    public static String loadEntryId() {
        return loadPersistentString(CACHE_KEY_LOCAL_ENTRY_ID, "");
    }

    public static String loadWelcomeId() {
        return loadPersistentString(CACHE_KEY_LOCAL_WELCOME_ID, "");
    }

    /**
     * 保存插件管理器的信息
     * @param info 管理器信息
     */
    public static void saveManagerInfo(PluginManagerInfo info) {
        persistent(CACHE_KEY_PLUGIN_MANAGER, info);
    }

    /**
     * 读取持久化的插件管理器信息
     * @return 管理器信息
     */
    public static PluginManagerInfo loadManagerInfo() {
        // Yields null when no manager info has been saved.
        return loadPersistent(CACHE_KEY_PLUGIN_MANAGER, null);
    }

    /**
     * 拷贝assets目录下的jar到插件目录下
     *
     * @param jarName 插件名称，与manager的命名规则一样
     * @return 拷贝的文件路径
     */
    public static File copyAssetsPluginFile(String jarName) {
        // The manager jar is never copied as an ordinary plugin; copyAssetsManagerPluginFile
        // handles it.
        if (jarName.equals(Properties.queryProperties(Properties.KEY_MANAGER))) {
            return null;
        }
        String fpath = String.format("jars/%s.jar", jarName);
        PluginInfo mPluginInfo = new PluginInfo();
        mPluginInfo.setUrl(fpath);
        // Id and url are derived from jarName only to produce a stable file name, and version
        // stays 0. For example, jarName foo gives url jars/foo.jar and id assets-plugin-foo, so
        // the name is ASSETS_ plus the MD5 of assets-plugin-foo0jars/foo.jar plus .jar.
        mPluginInfo.setId("assets-plugin-" + jarName);
        File desFile = PluginCacheHelper.getPluginFileForAssetsJar(mPluginInfo);
        boolean copySuccess = false;
        // Copies only when the target is missing or cannot be parsed as a plugin, so a usable
        // earlier copy is reused without reading assets.
        if (!desFile.exists() || !checkPluginFileValid(desFile)) {
            // 需要拷贝
            InputStream inputStream = PluginApplication.getAppInstance().xulGetAssets(fpath);
            // A missing asset returns null with nothing written.
            if (inputStream == null) {
                return null;
            }
            copySuccess = FileUtil.copyToFile(inputStream, desFile);
        } else {
            copySuccess = true;
        }
        return copySuccess ? desFile : null;
    }

    private static boolean checkPluginFileValid(File desFile) {
        PluginInfo pluginInfo = PluginInfoParser.parse(desFile);
        // A file counts as valid only if PluginInfoParser returns a non-null PluginInfo.
        return !(null == pluginInfo);
    }

    /**
     * 拷贝插件管理器
     *
     * @return 插件管理器的路径
     */
    public static File copyAssetsManagerPluginFile() {
        String fpath = String.format("jars/%s.jar", Properties.queryProperties(Properties.KEY_MANAGER));
        File desFile = PluginCacheHelper.getPluginManagerFile();
        // Unlike ordinary plugin copies, the manager file is always deleted and copied fresh.
        if (desFile.exists()) {
            FileUtil.delete(desFile);
        }
        InputStream inputStream = PluginApplication.getAppInstance().xulGetAssets(fpath);
        if (inputStream == null) {
            return null;
        }
        if (!FileUtil.copyToFile(inputStream, desFile)) {
            return null;
        }
        return desFile;
    }

    public static void markPluginFileOld(File val) {
        if (val != null) {
            String name = val.getName();
            // Sets the modified time to now, then renames the file to OLD_ plus its name. That
            // prefix moves it out of getAllRemoteCachePluginFile results and into
            // getAllOldPluginFile.
            val.setLastModified(XulTime.currentTimeMillis());
            FileUtil.renameFile(val, OLD_PREFIX + name);
        }
    }

    /**
     * 删除本地已存在的默认插件
     */
    public static void removeAllAssetsPlugin() {
        if (PLUGIN_ASSETS_DIR != null && PLUGIN_ASSETS_DIR.exists()) {
            File[] files = PLUGIN_ASSETS_DIR.listFiles();
            // Deletes every file in the assets directory regardless of prefix, so the next
            // copyAssetsPluginFile call copies from assets again.
            for (File f : files) {
                FileUtil.delete(f);
            }
        }
    }
}
