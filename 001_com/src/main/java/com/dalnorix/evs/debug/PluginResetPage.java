/*
 * Debug page that lists installed plugins and lets the user inspect, delete or reset them, check
 * version details, and restart the app. The framework creates it through the factory added in
 * register; once rendering is ready it pushes itself onto BaseUiManager and fills the grid from
 * the plugin manager's loaded plugins. xulDoAction routes commands: a delete changes plugin files
 * and registrations, refreshes the list from the stored plugin configs, and sets killTag. Once
 * killTag is set, pressing back closes every page, and xulOnDestroy exits the process, so any
 * delete or restart ends with the app shutting down.
 */
package com.dalnorix.evs.debug;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugins.app.bean.PluginConfig;
import com.dalnorix.plugins.app.bean.PluginInfo;
import com.dalnorix.plugins.app.content.AppPluginConfigs;
import com.dalnorix.plugins.app.content.PluginCacheHelper;
import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 这个界面的功能是列出所有已加载插件
 */
public class PluginResetPage extends XulUiBehavior {
	public static final String TAG = "PluginResetPage";

	public static final String NAME = "com.dalnorix.evs.debug.PluginResetPage";
	public static final String LAYOUT_FILE_PATH = "debug/xul_debug_page.xml";
	public static final String PAGE_ID = "page_plugin_list";

	/**
	 * Formats build timestamps as month-day and time without a year; shared by every instance
	 * because getBuildDateAsString is static.
	 */
	static DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
	/**
	 * Set by delete and restart commands; read by xulOnBackPressed and xulOnDestroy to close every
	 * page and exit the app.
	 */
	private boolean killTag = false;

	private XulView pluginGridContainer;

	public PluginResetPage(XulPresenter presenter) {
		super(presenter);
	}

	//注册
	public static void register() {
		// Ties NAME to a factory that builds a new page per presenter; must run before the
		// framework is asked to open a behavior under this name.
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new PluginResetPage(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return PluginResetPage.class;
			}
		});
	}

	@Override
	public void xulOnRenderIsReady() {
		super.xulOnRenderIsReady();
		// Paired with removeBehavior in xulOnDestroy, so the manager tracks this page only while
		// it is alive.
		BaseUiManager.get().pushBehavior(this);
		// Looked up before fetchPluginData, which requests focus on it once the list is bound.
		pluginGridContainer = _xulRenderContext.findItemById("plugin-grid-container");
		fetchPluginData();
	}

	@Override
	public void xulDoAction(XulView view, String action, final String type, final String command, final Object userdata) {
		super.xulDoAction(view, action, type, command, userdata);
		//如果是点击plugin-list事件，添加详细的信息
		if ("plugin_item_click".equals(command)) {
			// Reads the clicked item's bound "name" child, matching the "name" field written by
			// fetchPluginData and preparePluginsData.
			String nameValue = view.getBindingData(0).getChildNodeValue("name");
			XulLog.d(TAG, "xulDoAction plugin_item_click pluginName = " + nameValue);
			XulDataNode dataNode = preparePluginInfo(nameValue);
			_xulRenderContext.refreshBinding("plugin", dataNode);

		} else if ("plugin-delete".equals(command)) {
			String name = view.getAttrString("name");
			XulLog.d(TAG, "xulDoAction plugin-delete nameValue = " + name);

			// Looks up the file path before deletePlugin unregisters the name, because afterwards
			// the lookup by name could no longer resolve it.
			File file = XulPluginManager.findPathByName(name);
			FileUtil.delete(file);
			XulPluginManager.deletePlugin(name);
			// Pops the page's stacked states before the list is rebound and focus returns to the
			// grid.
			_xulRenderContext.getPage().popStates();
			refreshList();
			killTag = true;

		} else if ("delete-all-plugins".equals(command)) {
			//删除所有插件
			XulLog.d(TAG, "xulDoAction plugin-delete");
			// Each plugin's file is deleted and the plugin unregistered;
			// AppPluginConfigs.removeAll then drops all stored configs, so the refreshed list
			// comes from the now-empty config set.
			List<XulPlugin> plugins = XulPluginManager.getAllPlugins();
			for (XulPlugin plugin : plugins) {
				File file = XulPluginManager.findPathByName(plugin.getName());
				FileUtil.delete(file);
				XulPluginManager.deletePlugin(plugin);

			}

			AppPluginConfigs.removeAll();

			refreshList();
			killTag = true;
		} else if ("app-restart".equals(command)) {
			//关闭所有页面并退出应用
			killTag = true;
			// killTag is set first so that xulOnDestroy, reached as the pages finish, exits the
			// process.
			closeAllPage();
		} else if ("check-version-info".equals(command)) {
			checkVersionInfo();
		}
	}

	private void checkVersionInfo() {
		StringBuilder msg = new StringBuilder();
		try {
			// If the package lookup throws NameNotFoundException, the version code and name lines
			// are skipped and the dialog shows only the plugin and Android versions.
			PackageManager packageManager = _presenter.xulGetContext().getPackageManager();
			PackageInfo info = packageManager.getPackageInfo(_presenter.xulGetContext().getPackageName(), PackageManager.GET_ACTIVITIES);
			msg.append("VersionCode：");
			msg.append(Integer.toString(info.versionCode));
			msg.append('\n');
			msg.append("VersionName：");
			msg.append(info.versionName);
			msg.append('\n');
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		msg.append(LanguageHelper.getText("plugin_reset_plugin_version"));
		msg.append(AppVersion.getVersion());
		msg.append('\n');
		msg.append(LanguageHelper.getText("plugin_reset_android_version"));
		msg.append(Build.VERSION.RELEASE);

		XulDataNode data = XulDataNode.obtainDataNode("data");
		data.appendChild("content", msg.toString());
		BaseBehavior.dialog(5, "page_info_dialog").extInfo(data).show();
	}

	/**
	 * Rebinds "plugins" from the stored configs rather than from the loaded plugins that
	 * fetchPluginData uses, so after a delete the grid shows config entries.
	 */
	private void refreshList() {
		XulDataNode dataNode = preparePluginsData();
		_xulRenderContext.refreshBinding("plugins", dataNode);
		_xulRenderContext.getLayout().requestFocus(pluginGridContainer);
	}

	private XulDataNode preparePluginsData() {
		XulDataNode result = XulDataNode.obtainDataNode("plugins");
		Set<PluginConfig> configs = AppPluginConfigs.getAll();
		//目前的入口id
		String entryId = PluginCacheHelper.loadEntryId();
		for (PluginConfig config : configs) {
			PluginInfo pInfo = config.getPInfo();
			XulDataNode itemNode = result.appendChild("item");
			itemNode.appendChild("title", config.getPageName()); //界面的名字
			itemNode.appendChild("name", pInfo.getName());  // 插件的名字
			itemNode.appendChild("version", String.valueOf(pInfo.getVersion())); //版本号
			itemNode.appendChild("id", pInfo.getId()); //这个是插件的id
			itemNode.appendChild("config_id", config.getId()); //这个是插件id在界面中的id
			// "true" only for the config whose id equals the stored entry id, marking the entry
			// page; every other row gets "false".
			itemNode.appendChild("visible", String.valueOf(entryId.equals(config.getId())));  //是否为入口页
			itemNode.appendChild("build_time", getBuildDateAsString(pInfo.getName()));
		}
		return result;
	}

	private XulDataNode preparePluginInfo(String pluginName) {
		XulPlugin plugin = XulPluginManager.findPluginByName(pluginName);
		XulDataNode dataNode = XulDataNode.obtainDataNode("plugin");
		// A missing plugin, or one that is not a BasePlugin, gets empty id, name and desc so the
		// detail binding is cleared rather than left showing the previous plugin.
		if (plugin != null && plugin instanceof BasePlugin) {
			dataNode.appendChild("id", ((BasePlugin) plugin).getPluginId());
			dataNode.appendChild("name", plugin.getName());
			File file = XulPluginManager.findPathByName(plugin.getName());
			// With no file found, no "desc" child is added at all.
			if (file != null) {
				long length = file.length();
				// Integer division truncates, so for example 1536 bytes shows as "1KB" and
				// anything under 1024 bytes as "0KB".
				String sizeOfKB = length / 1024 + "KB";
				String modifiedTime = FileUtil.fileLastModifiedTime(file);
				dataNode.appendChild("desc", String.format(LanguageHelper.getText("plugin_reset_app_info"), sizeOfKB, modifiedTime));
			}
		} else {
			dataNode.appendChild("id", "");
			dataNode.appendChild("name", "");
			dataNode.appendChild("desc", "");
		}

		return dataNode;
	}

	@Override
	public boolean xulOnBackPressed() {
		// Closes every page first, then still runs the default back handling.
		if (killTag) {
			closeAllPage();
		}
		return super.xulOnBackPressed();
	}

	@Override
	public void xulOnDestroy() {
		super.xulOnDestroy();
		BaseUiManager.get().removeBehavior(this);
		// Destruction after a delete or restart ends the process instead of returning to an
		// earlier page.
		if (killTag) {
			// 退出应用
			SystemUtil.exit();
		}
	}

	private void closeAllPage() {
		UiManager.finishAllPage();
	}

	/**
	 * Any exception, including a plugin that cannot be found or cast, a missing jar, or no
	 * "classes.dex" entry, is caught and reported as "Unknown".
	 */
	private static String getBuildDateAsString(String pluginName) {
		String buildDate;
		try {
			BasePlugin plugin = (BasePlugin) XulPluginManager.findPluginByName(pluginName);
			//从jar中classes.dex条目获取build时间戳
			String jarPath = plugin.getDexFilePath().replace(".dex",".jar");
			ZipFile zf = new ZipFile(jarPath);
			try {
				ZipEntry ze = zf.getEntry("classes.dex");
				long time = ze.getTime();
				buildDate = dateFormat.format(new Date(time));
			} finally {
				// Closes the zip even when reading the entry throws, before the outer catch
				// substitutes "Unknown".
				zf.close();
			}
		} catch(Exception e) {
			buildDate = "Unknown";
		}
		return buildDate;
	}

	private void fetchPluginData() {
		List<XulPlugin> plugins = XulPluginManager.getAllPlugins();

		// Sorts the returned list in place by String.compareTo, which is case-sensitive, so "Zeta"
		// sorts before "alpha".
		Collections.sort(plugins, new Comparator<XulPlugin>() {

			@Override
			public int compare(XulPlugin lhs, XulPlugin rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});

		XulDataNode result = XulDataNode.obtainDataNode("result");
		for (XulPlugin plugin : plugins) {
			//只显示BasePlugin类型的插件
			if (plugin instanceof BasePlugin) {
				XulDataNode itemNode = result.appendChild("item");
				itemNode.appendChild("title", plugin.getName());
				itemNode.appendChild("name", plugin.getName());
				itemNode.appendChild("version", String.valueOf(((BasePlugin) plugin).getPluginVersion()));
				itemNode.appendChild("id", ((BasePlugin) plugin).getPluginId());
				// Always "false" here; only preparePluginsData marks an entry page.
				itemNode.appendChild("visible", "false");
				itemNode.appendChild("build_time", getBuildDateAsString(plugin.getName()));
			}
		}
		_xulRenderContext.refreshBinding("plugins", result);
		_xulRenderContext.getLayout().requestFocus(pluginGridContainer);
	}
}
