/*
 * Extends BasePlugin so that, after loading, it scans the plugin's dex file for classes under its
 * own package's render, behavior and provider subpackages and calls their register methods.
 * Renders are passed the plugin when they accept it; behaviors and providers register with no
 * argument. Nothing is scanned unless a dex path has been set before onLoaded runs.
 */
package com.dalnorix.plugins.sdk;

import android.text.TextUtils;

import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public abstract class ExtBasePlugin extends BasePlugin {
	/**
	 * 自动注册render/behavior/provider
	 */
	private void autoRegister() {
		String packageName = null;
		try {
			// A class without a Package makes getPackageName throw. The message is logged, and the
			// empty name then ends registration.
			packageName = getPackageName();

			XulLog.d("BasePlugin", "getPackageName:"+packageName);
		} catch (Exception e) {
			XulLog.d("BasePlugin", e.getLocalizedMessage());
		}

		if (TextUtils.isEmpty(packageName)) {
			return;
		}
		autoRegister(packageName + ".render", XulViewRender.class, this);
		autoRegister(packageName + ".behavior", XulUiBehavior.class, null);
		autoRegister(packageName + ".provider", DataProvider.class, null);
	}

	@Override
	public void onLoaded() {
		// Base loading, including the language entries, finishes before any class registers.
		super.onLoaded();
		autoRegister();
	}

	private String getPackageName() throws Exception {
		Package pkg = getClass().getPackage();
		if (pkg == null) {
			throw new Exception("can not get the package name!");
		}
		return pkg.getName();
	}

	/**
	 * 注册render/behavior/provider
	 */
	private void autoRegister(String pkgName, Class baseClass, BasePlugin plugin) {
		XulLog.d(TAG, "autoRegister ", pkgName);
		if (TextUtils.isEmpty(pkgName) || baseClass == null) {
			return;
		}
		Set<String> classList = getClassInPackage(this.dexFilePath, pkgName);
		for (String className : classList) {
			try {
				Class clazz = Class.forName(className);
				// Only subclasses or implementations of the given base type are registered; other
				// classes in the package are skipped.
				if (!baseClass.isAssignableFrom(clazz)) {
					continue;
				}
				XulLog.d(TAG, "autoRegister ", className);
				Method registerMethod;
				try {
					// With a plugin given, register(BasePlugin) is tried first and register() is
					// the fallback. The parameter count then decides how the method is invoked.
					// The Class object passed as receiver is ignored by Method.invoke for static
					// methods.
					registerMethod = plugin != null
							? clazz.getMethod("register", BasePlugin.class)
							: clazz.getMethod("register");
				} catch (NoSuchMethodException e) {
					// a render may register without the plugin
					registerMethod = clazz.getMethod("register");
				}
				registerMethod.setAccessible(true);
				if (registerMethod.getParameterTypes().length == 1) {
					registerMethod.invoke(clazz, plugin);
				} else {
					registerMethod.invoke(clazz);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private static Set<String> getClassInPackage(String dexFilePath, String packageName) {
		Set<String> classes = new HashSet<String>();
		if (TextUtils.isEmpty(dexFilePath)) {
			return classes;
		}
		DexFile dexFile = null;
		try {
			dexFile = new DexFile(new File(dexFilePath));
			Enumeration<?> apkClassNames = dexFile.entries();
			while (apkClassNames.hasMoreElements()) {
				String className = (String) apkClassNames.nextElement();
				// Prefix matching also picks up classes in deeper subpackages. Splitting on $ maps
				// inner and anonymous classes to their outer class, so x.render.Foo$1 becomes
				// x.render.Foo, and the set keeps each name once.
				if (className.startsWith(packageName)) {
					classes.add(className.split("\\$")[0]);
				}
			}
		} catch (IOException e) {
			XulLog.w(BasePlugin.TAG, "Parse dex file failed!", e);
		} finally {
			if (dexFile != null) {
				try {
					dexFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return classes;
	}
}
