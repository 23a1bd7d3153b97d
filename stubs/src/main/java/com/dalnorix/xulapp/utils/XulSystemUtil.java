// Stand-in for the UI engine's services (utilities), written from the app's callers.
package com.dalnorix.xulapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** System helpers. */
public class XulSystemUtil {
    /** E.g. 1536 gives "1.50KB"; bytes below 1024 give "512B". */
    public static String formatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return u == 0 ? bytes + "B" : String.format(Locale.US, "%.2f%s", v, units[u]);
    }

    /** The app's versionCode; 0 when it cannot be read. */
    public static int getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The folder name under the app's cache dir, created if missing. */
    public static File getDiskCacheDir(Context ctx, String name) {
        File dir = new File(ctx.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Names of the classes in pkg and its sub-packages, found on the class path (folders and jars) by the
     * class loader that loaded this class.
     */
    public static Set<String> getClassInPackage(Context ctx, String pkg) {
        Set<String> names = new TreeSet<>();
        String prefix = pkg.replace('.', '/') + "/";
        try {
            Enumeration<URL> urls = XulSystemUtil.class.getClassLoader().getResources(prefix);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    collect(new File(url.toURI()), pkg, names);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> it = jar.entries();
                    while (it.hasMoreElements()) {
                        String n = it.nextElement().getName();
                        if (n.startsWith(prefix) && n.endsWith(".class")) {
                            names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            XulLog.e("XulSystemUtil", e);
        }
        return names;
    }

    private static void collect(File dir, String pkg, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, pkg + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class")) {
                names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }
}
