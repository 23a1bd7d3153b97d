// Stand-in for the UI engine's Application (start hooks, main looper, asset/path/cache hooks), written from the
// app's callers.
package com.dalnorix.xulapp;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulWorker;

import java.io.IOException;
import java.io.InputStream;

public class XulApplication extends Application {
	private static XulApplication _instance;
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The instance is known from construction on: App uses the context before super.onCreate().
	 */
	public XulApplication() {
		_instance = this;
	}

	public static XulApplication getAppInstance() {
		return _instance;
	}

	public static Context getAppContext() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		onLoadXul();
		onRegisterXulBehaviors();
	}

	public void onLoadXul() {
	}

	public void onRegisterXulBehaviors() {
	}

	public void postToMainLooper(Runnable r) {
		_mainHandler.post(r);
	}

	public void postDelayToMainLooper(Runnable r, long delayMs) {
		_mainHandler.postDelayed(r, delayMs);
	}

	public void removeMainLooperCallBack(Runnable r) {
		_mainHandler.removeCallbacks(r);
	}

	public void xulLoadLayouts(String path) {
		InputStream in = xulGetAssets(path);
		if (in != null) {
			XulManager.loadXul(in, path);
		}
	}

	/**
	 * An asset of the app ("file:///.assets/" prefix optional); null if missing.
	 */
	public InputStream xulGetAssets(String path) {
		if (path.startsWith("file:///.assets/")) {
			path = path.substring("file:///.assets/".length());
		}
		try {
			return getAssets().open(path);
		} catch (IOException e) {
			return null;
		}
	}

	public String xulResolvePath(XulWorker.DownloadItem item, String url) {
		return url;
	}

	public boolean xulStoreCachedData(String key, InputStream data) {
		return false;
	}

	public InputStream xulLoadCachedData(String key) {
		return null;
	}

	public String xulCalCacheKey(String url) {
		return url;
	}
}
