// Stand-in for the UI engine's services (plugins), written from the app's callers.
package com.dalnorix.xulapp.plugin;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads and keeps plugins by name. loadLocalPlugin(className) makes a plugin class of the app's own class path;
 * loadPlugin(jar) loads a plugin jar (plain Java classes, with plugin_protocol.xml) through a class loader of
 * its own (the jar's classes first) and makes its plugin class: the class named Plugin (any package) that
 * extends XulPlugin. Both register the plugin under getName() (replacing an earlier one of that name) and
 * return it; neither calls onLoaded(), which every caller does itself after its own setup. Failures give null.
 * loadPluginResource(name, path): the entry at path inside the jar of plugin name; for a plugin of the class
 * path (or an unknown name) the class-path resource at path (plugin/&lt;name&gt;/... in the plugin's resources).
 */
public class XulPluginManager {
    private static final String TAG = "XulPluginManager";
    protected static HashMap<String, XulPluginInfo> _pluginNameMap = new HashMap<>();

    public static XulPlugin loadLocalPlugin(String className) {
        try {
            Class<?> cls = Class.forName(className);
            return register((XulPlugin) cls.newInstance(), null);
        } catch (Throwable e) {
            XulLog.e(TAG, "cannot load plugin " + className + ": " + e + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
            return null;
        }
    }

    public static XulPlugin loadPlugin(File apk) {
        try (JarFile jar = new JarFile(apk)) {
            URLClassLoader loader = new URLClassLoader(new URL[]{apk.toURI().toURL()}, XulPluginManager.class.getClassLoader()) {
                // The jar's own classes come from the jar, so that a newer jar replaces a plugin of the class path.
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
                            c = findClass(name);
                        }
                        return c != null ? c : super.loadClass(name, resolve);
                    }
                }
            };
            Enumeration<JarEntry> it = jar.entries();
            while (it.hasMoreElements()) {
                String name = it.nextElement().getName();
                if (!name.equals("Plugin.class") && !name.endsWith("/Plugin.class")) {
                    continue;
                }
                Class<?> cls = loader.loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
                if (XulPlugin.class.isAssignableFrom(cls)) {
                    return register((XulPlugin) cls.newInstance(), apk);
                }
            }
            XulLog.e(TAG, "no plugin class in " + apk);
        } catch (Throwable e) {
            XulLog.e(TAG, "cannot load plugin " + apk + ": " + e);
        }
        return null;
    }

    private static XulPlugin register(XulPlugin plugin, File path) {
        XulPluginInfo info = new XulPluginInfo();
        info._plugin = plugin;
        info._path = path;
        synchronized (XulPluginManager.class) {
            _pluginNameMap.put(plugin.getName(), info);
        }
        return plugin;
    }

    public static InputStream loadPluginResource(String plugin, String res) {
        File path = findPathByName(plugin);
        if (path != null) {
            try {
                final JarFile jar = new JarFile(path);
                JarEntry entry = jar.getJarEntry(res);
                if (entry == null) {
                    jar.close();
                    return null;
                }
                return new java.io.FilterInputStream(jar.getInputStream(entry)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        jar.close();
                    }
                };
            } catch (IOException e) {
                XulLog.w(TAG, "cannot read " + res + " of " + path, e);
                return null;
            }
        }
        XulPlugin p = findPluginByName(plugin);
        ClassLoader loader = p != null ? p.getClass().getClassLoader() : XulPluginManager.class.getClassLoader();
        return loader.getResourceAsStream(res);
    }

    public static synchronized XulPlugin findPluginByName(String name) {
        XulPluginInfo info = _pluginNameMap.get(name);
        return info == null ? null : info._plugin;
    }

    /** The jar of a plugin loaded by loadPlugin; null for class-path plugins. */
    public static synchronized File findPathByName(String name) {
        XulPluginInfo info = _pluginNameMap.get(name);
        return info == null ? null : info._path;
    }

    public static synchronized List<XulPlugin> getAllPlugins() {
        List<XulPlugin> list = new ArrayList<>();
        for (XulPluginInfo info : _pluginNameMap.values()) {
            list.add(info._plugin);
        }
        return list;
    }

    /** Forgets the plugin (its file stays). */
    public static synchronized boolean deletePlugin(String name) {
        return _pluginNameMap.remove(name) != null;
    }

    public static boolean deletePlugin(XulPlugin p) {
        return p != null && deletePlugin(p.getName());
    }

    /** A registered plugin and its jar (null for a class-path plugin). */
    public static class XulPluginInfo {
        public XulPlugin _plugin;
        public File _path;
    }
}
