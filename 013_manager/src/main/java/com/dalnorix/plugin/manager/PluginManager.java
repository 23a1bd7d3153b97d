/*
 * Manages loading of plugin jars, routes page-launch intents to plugins, and exposes plugin state
 * and maintenance commands through the XUL debug server. loadPlugin wraps the base loader, then
 * sets the dex path, calls onLoaded and makes the single INSTANCE the plugin's action handler,
 * which is how plugins reach start. start tries the command center first, then the configuration
 * named by the intent, then a page known directly to UiManager. registerDebugHelper adds a
 * debuggable object that reports plugin info and answers sub-commands, plus a command handler
 * whose delete operations end by closing every page and exiting.
 */
package com.dalnorix.plugin.manager;

import android.text.TextUtils;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.debug.PluginDebugHelper;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.bean.PluginConfig;
import com.dalnorix.plugins.app.bean.PluginInfo;
import com.dalnorix.plugins.app.content.AppPluginConfigs;
import com.dalnorix.plugins.app.content.CommandCenter;
import com.dalnorix.plugins.app.content.PluginCacheHelper;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.app.interfaces.IPluginActionHandler;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.plugins.app.utils.PluginInfoParser;
import com.dalnorix.plugins.compat.PluginCompat;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.debug.IXulDebugCommandHandler;
import com.dalnorix.xulapp.debug.IXulDebuggableObject;
import com.dalnorix.xulapp.debug.XulDebugMonitor;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

/**
 * Singleton: the private constructor and INSTANCE give one handler object, shared by every plugin
 * loaded through loadPlugin and by the debug open-page command.
 */
public class PluginManager extends XulPluginManager implements IPluginActionHandler {
	private static final String TAG = "PluginManager";
	/**
	 * Set by the first registerDebugHelper call that obtains a monitor; once non-null it stops any
	 * further registration.
	 */
	private static XulDebugMonitor _dbgMonitor;

	private final static PluginManager INSTANCE = new PluginManager();
	private PluginManager() {
	}

	/**
	 * Has no body; calling it only forces class initialisation and so the creation of INSTANCE.
	 */
	public static void init() {
	}

	/**
	 * Returns null after logging when the base loader fails; otherwise the plugin comes back with
	 * its dex path set, onLoaded called and INSTANCE attached. A loaded plugin that is not a
	 * BasePlugin makes the cast throw ClassCastException.
	 */
	public static XulPlugin loadPlugin(File pluginFile) {
		BasePlugin plugin = (BasePlugin) XulPluginManager.loadPlugin(pluginFile);
		if (plugin == null) {
			XulLog.e(TAG, "plugin load error !!!");
		} else {
			PluginCompat.setDexFilePath(plugin, getPluginDexPath(pluginFile));
			plugin.onLoaded();
			plugin.setActionHandler(INSTANCE);
		}
		return plugin;
	}

	/**
	 * String.replace swaps every ".jar" in the absolute path, so /data/p/a.jar becomes
	 * /data/p/a.dex.
	 */
	private static String getPluginDexPath(File file) {
		return file.getAbsolutePath().replace(".jar", ".dex");
	}

	/**
	 * If XulDebugServer has no monitor yet, nothing is registered and _dbgMonitor stays null, so a
	 * later call tries again.
	 */
	public static void registerDebugHelper() {
		if (_dbgMonitor == null) {
			_dbgMonitor = XulDebugServer.getMonitor();
			if (_dbgMonitor != null) {
				_dbgMonitor.registerDebuggableObject(new IXulDebuggableObject() {
					@Override
					public String name() {
						return "PluginManager";
					}

					@Override
					public boolean isValid() {
						return true;
					}

					@Override
					public boolean runInMainThread() {
						return false;
					}

					@Override
					public boolean buildBriefInfo(XulHttpServer.XulHttpServerRequest request, XmlSerializer infoWriter) {
						recordLoadPluginNum(infoWriter);
						return true;
					}

					@Override
					public boolean buildDetailInfo(XulHttpServer.XulHttpServerRequest request, XmlSerializer infoWriter) {
						dumpPlugins(infoWriter);
						return true;
					}

					@Override
					public XulHttpServer.XulHttpServerResponse execCommand(String command, XulHttpServer.XulHttpServerRequest request, XulHttpServer.XulHttpServerHandler serverHandler) {
						String[] commands = command.split("/");
						XulHttpServer.XulHttpServerResponse result;
						// Two-part commands use the text after the slash as the parameter:
						// "pull-file/foo" gives cmd pull-file and param foo. Because split drops
						// trailing empty strings, "pull-file/" has length 1 and matches no
						// one-part command. Unknown commands and three or more parts all return
						// null.
						if (commands.length == 2) {
							String cmd = commands[0];
							String param = commands[1];
							if ("pull-file".equals(cmd)) {
								result = pullFile(request, serverHandler, param);
							} else if ("get-config".equals(cmd)) {
								result = getConfig(request, serverHandler, param);
							} else if ("delete-plugin-file".equals(cmd)) {
								result = deletePluginFile(request, serverHandler, param);
							} else if ("open-page".equals(cmd)){
								result = dealOpenPage(request, serverHandler, param);
							} else if ("list-plugin-page".equals(cmd)){
								result = listPluginPage(request, serverHandler, param);
							} else {
								result = null;
							}
						} else if (commands.length == 1) {
							String cmd = commands[0];
							if ("get-all-plugin-files".equals(cmd)) {
								result = getAllPluginFiles(request, serverHandler);
							} else if ("delete-all-plugin-files".equals(cmd)) {
								result = deleteAllPluginFiles(request, serverHandler);
							} else if ("get-all-configs".equals(cmd)) {
								result = getAllConfigs(request, serverHandler);
							} else {
								result = null;
							}
						} else {
							result = null;
						}
						return result;
					}
					//插件页面列表
					private XulHttpServer.XulHttpServerResponse listPluginPage(XulHttpServer.XulHttpServerRequest request, XulHttpServer.XulHttpServerHandler serverHandler, String param){
						XulHttpServer.XulHttpServerResponse response = serverHandler.getResponse(request);
						File file = PluginManager.findPathByName(param);
						if (file != null && file.exists()){
							List<String> info = PluginInfoParser.parsePluginPage(file);
							response.addHeader("Content-Type", "text/xml");
							XulDataNode bodyTemplate = XulDataNode.obtainDataNode("pages");
							int index = 0;
							for (String page : info){
								index ++;
								bodyTemplate.appendChild("page-id",page);
							}
							bodyTemplate.setAttribute("size", index);
							String s = SystemUtil.printXulDataNode(bodyTemplate);
							response.writeBody(s);
						}else{
							String message = "<result status=\"%s\"/>";
							String body = String.format(message, "FAIL");
							response.addHeader("Content-Type", "text/xml")
									.writeBody(body);
						}
						return response;
					}
					//打开页面
					private XulHttpServer.XulHttpServerResponse dealOpenPage(XulHttpServer.XulHttpServerRequest request, XulHttpServer.XulHttpServerHandler serverHandler, String param){
						XulHttpServer.XulHttpServerResponse response = serverHandler.getResponse(request);
						PluginIntent intent = new PluginIntent();
						intent.setPageId(param);
						boolean start = INSTANCE.start(intent);
						String message = "<result status=\"%s\"/>";
						String body = String.format(message, start?"OK":"FAIL");
						response.addHeader("Content-Type", "text/xml")
								.writeBody(body);
						return response;
					}
					//获取所有配置
					private XulHttpServer.XulHttpServerResponse getAllConfigs(XulHttpServer.XulHttpServerRequest request, XulHttpServer.XulHttpServerHandler serverHandler) {
						XulHttpServer.XulHttpServerResponse response = serverHandler.getResponse(request);
						response.addHeader("Content-Type", "text/xml");
						Set<PluginConfig> all = AppPluginConfigs.getAll();
						if (all == null || all.isEmpty()) {
							response.writeBody("<result status=\"Fail\" desc=\"get plugin config fail\"/>");
						} else {
							XulDataNode bodyTemplate = XulDataNode.obtainDataNode("manifest");
							for (PluginConfig config : all) {
								XulDataNode child = bodyTemplate.appendChild("config");
								child.appendChild("id",config.getId());
								child.appendChild("name",config.getPageName());
							}
							String s = SystemUtil.printXulDataNode(bodyTemplate);
							response.writeBody(s);
						}
						return response;
					}

					//删除所有插件缓存文件
					private XulHttpServer.XulHttpServerResponse deleteAllPluginFiles(XulHttpServer.XulHttpServerRequest request, XulHttpServer.XulHttpServerHandler serverHandler) {
						XulHttpServer.XulHttpServerResponse response = serverHandler.getResponse(request);
						List<File> files = PluginCacheHelper.getAllPluginFile();
						if (files != null) {
							for (File file : files) {
								FileUtil.delete(file);
							}
							String message = "<result status=\"Success\" desc=\"delete plugin file success, delete %s files \"/>";
							String body = String.format(message, files.size());
							response.addHeader("Content-Type", "text/xml")
									.writeBody(body);
						} else {
							response.addHeader("Content-Type", "text/xml")
									.writeBody("<result status=\"Fail\" desc=\"delete plugin file fail\"/>");
						}
						return response;
					}

					//获取所有插件缓存文件
					private XulHttpServer.XulHttpServerResponse getAllPluginFiles(XulHttpServer.XulHttpServerRequest request, XulHttpServer.XulHttpServerHandler serverHandler) {
						List<File> allCachedFile = PluginCacheHelper.getAllPluginFile();
						XulHttpServer.XulHttpServerResponse response = serverHandler.getResponse(request);
						response.addHeader("Content-Type", "text/xml");
						XulDataNode bodyTemplate = XulDataNode.obtainDataNode("files");
						for (File file : allCachedFile) {
							XulDataNode plugin = bodyTemplate.appendChild("plugin");
							PluginInfo pluginInfo = PluginInfoParser.parse(file);
							plugin.setAttribute("name", pluginInfo.getName());
							plugin.setAttribute("id", pluginInfo.getId());
							plugin.setAttribute("version", pluginInfo.getVersion());
							plugin.setAttribute("file", file.getAbsolutePath());
						}
						String s = SystemUtil.printXulDataNode(bodyTemplate);
						response.writeBody(s);
						return response;
					}

					//删除插件缓存文件
					private XulHttpServer.XulHttpServerResponse deletePluginFile(XulHttpServer.XulHttpServerRequest request, XulHttpServer.XulHttpServerHandler serverHandler, String param) {
						File file = XulPluginManager.findPathByName(param);
						XulHttpServer.XulHttpServerResponse response = serverHandler.getResponse(request);
						if (file == null || !file.exists()) {
							response.addHeader("Content-Type", "text/xml")
									.writeBody("<result status=\"Fail\" desc=\"delete plugin file fail\"/>");
						} else {
							FileUtil.delete(file);
							response.addHeader("Content-Type", "text/xml")
									.writeBody("<result status=\"Success\" desc=\"delete plugin file success\"/>");
						}
						return response;
					}

					//获取配置
					private XulHttpServer.XulHttpServerResponse getConfig(XulHttpServer.XulHttpServerRequest request, XulHttpServer.XulHttpServerHandler serverHandler, String param) {
						XulHttpServer.XulHttpServerResponse response = serverHandler.getResponse(request);
						PluginConfig config = AppPluginConfigs.getConfigById(param);
						if (config == null) {
							response.addHeader("Content-Type", "text/xml")
									.writeBody("<result status=\"Fail\" desc=\"load config error\"/>");
						} else {
							XulDataNode environment = (XulDataNode) EnvironmentsLoader.getEnvironment(config.getId());
							String s = SystemUtil.printXulDataNode(environment);
							response.addHeader("Content-Type", "text/xml")
									.writeBody(s);
						}
						return response;
					}

					//拉取文件
					private XulHttpServer.XulHttpServerResponse pullFile(XulHttpServer.XulHttpServerRequest request, XulHttpServer.XulHttpServerHandler serverHandler, String param) {
						File file = XulPluginManager.findPathByName(param);
						XulHttpServer.XulHttpServerResponse response = serverHandler.getResponse(request);
						boolean bl;
						if (file == null || !file.exists()) {
							bl = true;
						} else {
							try {
								response.addHeader("Content-Type", "application/x-java-archive");
								response.addHeader("Content-disposition", "attachment;filename=" + param + ".jar");
								response.writeStream(new FileInputStream(file));
								response.send();
								bl = false;
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								bl = true;
							}
						}
						// bl is true when the file is absent or could not be opened, and only then
						// is the Fail body written.
						if (bl) {
							response.addHeader("Content-Type", "text/xml")
									.writeBody("<result status=\"Fail\" desc=\"load file error\"/>");
						}
						return response;
					}

					// The count attribute is written first, then one plugin element per entry in
					// _pluginNameMap, each with a nested plugin-info giving the file path and
					// config URL. A missing path or config gives an empty string, and an
					// IOException on one plugin is logged while the loop continues.
					protected void dumpPlugins(XmlSerializer infoWriter) {
						recordLoadPluginNum(infoWriter);
						for (XulPluginInfo plugin : _pluginNameMap.values()) {
							try {
								BasePlugin basePlugin = (BasePlugin) plugin._plugin;
								infoWriter.startTag(null, "plugin");
								infoWriter.attribute(null, "id", String.valueOf(basePlugin.getPluginId()));
								infoWriter.attribute(null, "name", basePlugin.getPluginName());
								infoWriter.attribute(null, "version", String.valueOf(basePlugin.getPluginVersion()));
								infoWriter.attribute(null, "source", getPluginSource(plugin));
								infoWriter.startTag(null, "plugin-info");
								infoWriter.attribute(null, "file", plugin._path == null ? "" : plugin._path.getAbsolutePath());
								PluginConfig pluginConfig = AppPluginConfigs.getConfigByPluginName(basePlugin.getPluginName());
								infoWriter.attribute(null, "url", pluginConfig == null ? "" : pluginConfig.getPInfo().getUrl());
								infoWriter.endTag(null, "plugin-info");
								infoWriter.endTag(null, "plugin");
							} catch (IOException e) {
								XulLog.e(TAG, e);
							}
						}
					}

					// Without an existing file on disk, the source is "source-code" if
					// PluginDebugHelper knows the plugin name and "unknown" otherwise. With a
					// file, it is "remote" only when the config's cache file is exactly this path;
					// any other existing path counts as "build-in".
					private String getPluginSource(XulPluginInfo plugin) {
						String source;
						if (plugin._path == null || !plugin._path.exists()) {
							if (PluginDebugHelper.hasThisPlugin(plugin._plugin.getName())) {
								source = "source-code";
							} else {
								source = "unknown";
							}
						} else {
							PluginConfig pluginConfig = AppPluginConfigs.getConfigByPluginName(plugin._plugin.getName());
							boolean find = false;
							if (pluginConfig != null) {
								File file = PluginCacheHelper.getPluginFile(pluginConfig.getPInfo());
								if (file.getAbsolutePath().equals(plugin._path.getAbsolutePath())) {
									find = true;
								}
							}
							source = find ? "remote" : "build-in";
						}
						return source;
					}

					// XmlSerializer.attribute applies to the tag opened last and must come before
					// any child tag, which is why dumpPlugins calls this before writing plugin
					// elements.
					private void recordLoadPluginNum(XmlSerializer infoWriter) {
						int loadPluginNum = _pluginNameMap.size();
						try {
							infoWriter.attribute(null, "loadPluginNum", String.valueOf(loadPluginNum));
						} catch (IOException e) {
							XulLog.e(TAG, e);
						}
					}
				});
				XulDebugServer.registerCommandHandler(new IXulDebugCommandHandler() {
					// Overwritten on every execCommand call and used only within that call.
					XulHttpServer.XulHttpServerHandler _serverHandler;

					@Override
					public XulHttpServer.XulHttpServerResponse execCommand(String url, XulHttpServer.XulHttpServerHandler serverHandler, XulHttpServer.XulHttpServerRequest request) {
						boolean result;
						_serverHandler = serverHandler;
						// Prefix matches, so any url starting with "/api/clear-all-plugins" clears
						// everything.
						if (url.startsWith("/api/clear-all-plugins")) {
							result = clearAllPlugins();
						} else if (url.startsWith("/api/delete-plugin/")) {
							// 19 is the length of "/api/delete-plugin/", so
							// "/api/delete-plugin/foo" passes "foo".
							result = deletePlugin(url.substring(19));
						} else {
							// Returning null means this handler produced no response for the url.
							return null;
						}
						XulHttpServer.XulHttpServerResponse response = _serverHandler.getResponse(request);

						if (result) {
							response.addHeader("Content-Type", "text/xml").writeBody("<result status=\"OK\"/>");
						} else {
							response.setStatus(404).cleanBody();
						}
						return response;
					}

					// The file path is looked up before PluginManager.deletePlugin runs;
					// afterwards all pages are finished and the process exits, so this returns
					// true.
					private boolean deletePlugin(String name) {
						File file = XulPluginManager.findPathByName(name);
						PluginManager.deletePlugin(name);
						if (file != null) {
							FileUtil.delete(file);
						}
						UiManager.finishAllPage();
						SystemUtil.exit();
						return true;
					}

					// Deletes every cached plugin file and, when present, the plugin manager file,
					// then closes all pages and exits.
					private boolean clearAllPlugins() {
						List<File> allPluginFile = PluginCacheHelper.getAllPluginFile();
						for (File file : allPluginFile) {
							FileUtil.delete(file);
						}
						File pluginManagerFile = PluginCacheHelper.getPluginManagerFile();
						if (pluginManagerFile != null) {
							FileUtil.delete(pluginManagerFile);
						}
						UiManager.finishAllPage();
						SystemUtil.exit();
						return true;
					}
				});
			}
		}
	}

	/**
	 * Tries three stages in order and returns true at the first success; a null intent returns
	 * false.
	 */
	@Override
	public boolean start(PluginIntent intent) {
		boolean result = false;
		if (intent != null) {
			XulLog.d(TAG, "plugin intent is " + intent);
			if (CommandCenter.get().handleCommand(intent)) {
				result = true;
			} else {
				PluginConfig config = AppPluginConfigs.getConfigById(intent.getConfigId());
				// startByConfig may already have copied the config's page id into the intent, so
				// innerStart then tries that page.
				if (startByConfig(intent, config)) {
					result = true;
				} else if (innerStart(intent)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Fills in the config's page id only when the intent has none. It returns false when the
	 * config is null or no loaded plugin has the config's plugin name; otherwise it returns
	 * whatever openPage returns.
	 */
	private boolean startByConfig(PluginIntent intent, PluginConfig config) {
		boolean b = false;
		if (config != null) {
			if (TextUtils.isEmpty(intent.getPageId())) {
				intent.setPageId(config.getPageId());
			}
			PluginInfo info = config.getPInfo();
			BasePlugin plugin = (BasePlugin) PluginManager.findPluginByName(info.getName());
			if (plugin != null) {
				b = plugin.openPage(intent);
			}
		}
		return b;
	}

	/**
	 * Opens a page that UiManager already knows, passing an ext_info node whose page_info child
	 * holds the LaunchParam string built from the config id, page id, an empty third value and the
	 * intent's extra.
	 */
	private boolean innerStart(PluginIntent<String> intent) {
		boolean b = false;
		final String pageId = intent.getPageId();
		if (UiManager.get().hasPage(pageId)) {
			XulDataNode data = XulDataNode.obtainDataNode("ext_info");
			LaunchParam launchParam = new LaunchParam(intent.getConfigId(), pageId, "", intent.getExtra());
			data.appendChild("page_info", launchParam.toString());
			UiManager.openUiPage(pageId, data);
			b = true;
		}
		return b;
	}

	public static PluginManager instance() {
		return INSTANCE;
	}

	/**
	 * Linear scan over all loaded plugins that returns the first whose id equals pluginId, or null
	 * if none match. The assert is checked only when assertions are enabled; otherwise a
	 * non-BasePlugin fails at the cast.
	 */
	public static BasePlugin findPluginById(String pluginId) {
		List<XulPlugin> plugins = XulPluginManager.getAllPlugins();
		BasePlugin result = null;
		for (XulPlugin plugin : plugins) {
			assert plugin instanceof BasePlugin;
			BasePlugin basePlugin = (BasePlugin) plugin;
			String pluginId1 = basePlugin.getPluginId();
			if (pluginId1.equals(pluginId)){
				result = basePlugin;
				break;
			}
		}
		return result;
	}
}
