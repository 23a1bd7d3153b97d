/*
 * Starts the plugin system when the app launches. init first compares the stored app version with
 * the current one and clears cached asset plugins when they differ. It then loads the manager
 * plugin from its cached path, and falls back to copying it from assets and recording it in the
 * cache. The two-argument init then copies each AssetsPlugin item from the provider and passes it
 * to the manager's static loadPlugin(File), which is found by reflection and kept in static
 * fields. All state is static, and the constructor is private so no instances exist.
 */
package com.dalnorix.plugins.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalnorix.plugins.app.bean.PluginManagerInfo;
import com.dalnorix.plugins.app.content.PluginCacheHelper;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.plugins.compat.PluginCompat;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 逻辑流程：
 * 1、检测App是否升级
 *     已升级：清理所有内建插件缓存
 *     未升级：什么都不做
 * 2、加载插件管理器插件，缓存不可用时从 assets 加载
 */
public class PluginApp {
	// log
	public static final String TAG = "PluginApp";
	private static Class pluginManagerClass;
	private static Method loadPluginMethod;

	private PluginApp() {
	}

	/**
	 * Returns whether the manager plugin loaded. The version check runs first so that asset-plugin
	 * caches are cleared before any plugin is loaded.
	 */
	public static boolean init(Context context) {
		checkHostAppUpdated(context);
		return startLoadManagerPlugin();
	}

	private static void checkHostAppUpdated(Context context) {
		int ver = XulSystemUtil.getAppVersion(context);
		SharedPreferences sharedPreferences = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);
		// A missing key yields 0, so the first run after install counts as an upgrade and clears
		// the cache whenever the app version is non-zero.
		final int oldVer = sharedPreferences.getInt("version", 0);
		if (ver == oldVer) {
			XulLog.d(TAG, "App未升级");
			return;
		}
		// 升级后，清理内建插件缓存
		XulLog.d(TAG, "App被升级 " + oldVer + " ---> " + ver);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt("version", ver);
		// commit writes synchronously, so the new version is stored before the cache is cleared.
		edit.commit();
		PluginCacheHelper.removeAllAssetsPlugin();
		XulLog.d(TAG, "清理内建历史插件完成");
	}


	private static boolean startLoadManagerPlugin() {
		PluginManagerInfo info;
		// A cached record with an empty path, or whose file fails to load, falls through to
		// cachedManagerFileBroken and then to the assets fallback.
		if ((info = PluginCacheHelper.loadManagerInfo()) != null) {
			String filePath = info.getFilePath();
			if (TextUtils.isEmpty(filePath) == false) {
				File file = new File(filePath);
				BasePlugin basePlugin = (BasePlugin) XulPluginManager.loadPlugin(file);
				if (basePlugin != null) {
					// The dex path must be set before onLoaded is called; for /x/manager.jar it is
					// /x/manager.dex.
					PluginCompat.setDexFilePath(basePlugin, getPluginDexFilePath(file));
					basePlugin.onLoaded();
					XulLog.d(TAG, "load manager plugin success");
					return true;
				}
			}
			cachedManagerFileBroken(info);
		}

		return loadPluginManagerFromAssets();
	}

	/**
	 * Any exception from copying or loading is printed and yields false. Cache info is saved only
	 * after a successful load, so a failed attempt stores no record.
	 */
	private static boolean loadPluginManagerFromAssets() {
		boolean result = false;
		try {
			File copyFile = PluginCacheHelper.copyAssetsManagerPluginFile();

			if (copyFile != null && copyFile.exists()) {
				BasePlugin basePlugin = (BasePlugin) XulPluginManager.loadPlugin(copyFile);
				if (basePlugin != null) {
					// 加载成功后保存插件信息到缓存
					PluginManagerInfo managerInfo = new PluginManagerInfo(basePlugin.getPluginVersion(), copyFile.getAbsolutePath());
					PluginCacheHelper.saveManagerInfo(managerInfo);
					PluginCompat.setDexFilePath(basePlugin, getPluginDexFilePath(copyFile));
					basePlugin.onLoaded();
					XulLog.d(TAG, "load manager plugin success");
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String getPluginDexFilePath(File file) {
		// String.replace substitutes each occurrence of ".jar" in the path, so /data/m.jar gives
		// /data/m.dex; a path without ".jar" comes back unchanged.
		return file.getAbsolutePath().replace(".jar", ".dex");
	}

	private static void cachedManagerFileBroken(PluginManagerInfo info) {
		// 缓存的管理器插件无法加载，清理缓存信息和文件
		PluginCacheHelper.saveManagerInfo(null);
		String filePath = info.getFilePath();
		FileUtil.delete(filePath);
	}

	/**
	 * Built-in plugins are processed even when the manager failed to load, because the returned
	 * result reflects only the manager. Items that are not AssetsPlugin, such as FilePlugin, are
	 * skipped.
	 */
	public static boolean init(Context context, InitialPluginListProvider listProvider) {
		boolean result = init(context);
		if (listProvider != null) {
			List<InitialPluginListProvider.PluginItem> list = listProvider.getInitialPluginList();
			if (list != null) {
				for (InitialPluginListProvider.PluginItem item : list) {
					if (item instanceof InitialPluginListProvider.AssetsPlugin) {
						// The manager name is fetched for every item, but it only matters until
						// the reflective lookup succeeds, since the class is cached after that.
						handleAssetsPlugin(item, listProvider.getPluginManagerName());
					}
				}
			}
		}
		return result;
	}

	private static void handleAssetsPlugin(InitialPluginListProvider.PluginItem item, String managerPluginName) {
		// A null copy result is logged, and the item is skipped without any load attempt.
		File file = PluginCacheHelper.copyAssetsPluginFile(item.getName());
		if (file == null) {
			XulLog.e(TAG, "assets 文件 copy 失败。");
			return;
		}
		BasePlugin plugin = loadPluginByPluginManager(file, managerPluginName);
		if (plugin != null) {
			XulLog.d(TAG, String.format("load %s --- %s plugin success", plugin.getPluginName(), plugin.getPluginVersion()));
		} else {
			XulLog.e(TAG, "插件加载失败");
		}
	}

	private static BasePlugin loadPluginByPluginManager(File file, String pluginManagerName) {
		try {
			// The manager class is resolved once. When a plugin named "manager" is registered, the
			// class loader of that plugin is used; otherwise Class.forName uses this class's
			// loader. A failed lookup leaves the field null, so the lookup is tried again on the
			// next item.
			if (pluginManagerClass == null) {
				XulPlugin plugin = XulPluginManager.findPluginByName("manager");
				if (plugin == null) {
					pluginManagerClass = Class.forName(pluginManagerName);
				} else {
					pluginManagerClass = plugin.getClass().getClassLoader().loadClass(pluginManagerName);
				}
			}
			if (loadPluginMethod == null) {
				loadPluginMethod = pluginManagerClass.getMethod("loadPlugin", File.class);
			}
			// loadPlugin is invoked as a static method with a null receiver. Any reflection
			// failure, including an exception thrown inside loadPlugin, is printed and becomes
			// null.
			return (BasePlugin) loadPluginMethod.invoke(null, file);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
