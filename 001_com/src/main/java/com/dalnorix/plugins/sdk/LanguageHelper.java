/*
 * Keeps a process-wide table of language entries, from ref key to text, and substitutes them into
 * XUL layouts by rewriting each ${key} placeholder before XulManager parses the layout. Entries
 * come from the app's lang asset and from each plugin's lang asset; both fall back to zh-CN when
 * the file for the current language is missing. Layout names loaded through loadXul are remembered
 * so onLocalChanged can reload entries and replay those layouts. Substitution happens only at load
 * time, so entries must be registered before the layouts that use them.
 */
package com.dalnorix.plugins.sdk;

import android.text.TextUtils;

import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.plugin.XulPlugin;
import com.dalnorix.xulapp.plugin.XulPluginManager;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguageHelper {
	public static final String TAG = "LanguageHelper";

	private LanguageHelper() {
	}

	private static Pattern pattern = Pattern.compile("\\$\\{([^}]*)\\}");
	public static final String FORMAT = "file:///.assets/plugin/%s/lang/%s/default.xml";
	private static final String DEFAULT_LANG = "zh-CN";
	/**
	 * Names of layouts loaded through loadXul, in order; reloadXulLayout replays them.
	 */
	private static final List<String> loadedXulLayout = new ArrayList<String>();


	/**
	 * 加载Xul资源文件
	 */
	public static final void loadXul(String xulLayout) {
		InputStream in = PluginApplication.getAppInstance().xulGetAssets(xulLayout);
		if (in == null) {
			return;
		}
		// A name is recorded only after its asset is found, so a missing layout is never replayed.
		loadedXulLayout.add(xulLayout);
		LanguageHelper languageHelper = new LanguageHelper();
		InputStream original = in;
		in = languageHelper.filter(in);
		try {
			XulManager.loadXul(in, xulLayout);
		} finally {
			try {
				// The asset stream is closed here. On success, filter returns a separate in-memory
				// stream built from its text.
				original.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public static void initForAppCreate(){
		//清楚老的语言
		_clearLangEntity();

		//装载新的语言
		_loadLangEntity();
	}

	private static void _clearLangEntity(){
		LangCollection.i().clear();
	}


	private static void _loadLangEntity(){
		try {	
			// Uses lang/<current>/default.xml and falls back to the zh-CN file. Each child of the
			// root with a non-empty ref attribute becomes one entry, with its text as the value.
			InputStream inputStream = PluginApplication.getAppInstance().xulGetAssets("lang/"+getLang()+"/default.xml");
			if (inputStream == null) {
				// not found !
				inputStream = PluginApplication.getAppInstance().xulGetAssets("lang/zh-CN/default.xml");
			}
			XulDataNode temp = XulDataNode.build(inputStream);
			if(temp!=null){
				XulDataNode root = temp.getFirstChild();
				XulDataNode newNode;
				while (root != null) {
					String key = root.getAttributeValue("ref");
					String value = root.getValue();
					if (!TextUtils.isEmpty(key)) {
						LangEntity langEntity = new LangEntity();
						langEntity.refKey = key;
						langEntity.value = value;
						LangCollection.i().register(langEntity);
					}
					newNode = root.getNext();
					root = newNode;
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true once the stream parses into a node, even if no child adds an entry. A null
	 * stream or a parse exception gives false. The stream is not closed here.
	 */
	public static boolean loadLanguageFromInputStream(InputStream inputStream) {
		boolean ret = false;
		try {
			if (null == inputStream) {
				return ret;
			}
			XulDataNode temp = XulDataNode.build(inputStream);
			if(temp!=null){
				XulDataNode root = temp.getFirstChild();
				XulDataNode newNode;
				while (root != null) {
					String key = root.getAttributeValue("ref");
					String value = root.getValue();
					if (!TextUtils.isEmpty(key)) {
						LangEntity langEntity = new LangEntity();
						langEntity.refKey = key;
						langEntity.value = value;
						LangCollection.i().register(langEntity);
					}
					newNode = root.getNext();
					root = newNode;
				}
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static String getLang() {
		return LangCollection.i().getLocal();
	}

	/**
	 * 转化语言文件
	 */
	public final InputStream filter(InputStream xulInput) {
		XulUtils.ticketMarker mark = new XulUtils.ticketMarker("LanguageHelper ", false);
		mark.mark();
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(xulInput));
			while (true) {
				String line = bufferedReader.readLine();
				if (line == null) {
					break;
				}
				Matcher matcher = pattern.matcher(line);
				int point = 0;
				// Text before each match is copied, the match is replaced by its entry, and point
				// moves past it. For example, with ok mapped to OK, title="${ok}!" becomes
				// title="OK!". A key with no entry comes back as ${key}, so that placeholder stays
				// as it was.
				while (matcher.find()) {
					String key = matcher.group(1); //ref
					String value = getValue(key);
					XulLog.d(TAG, getLang() + "  " + key + " ---> " + value);
					sb.append(line.substring(point, matcher.start()));
					sb.append(value);
					point = matcher.end();
				}
				if (point < line.length()) {
					sb.append(line.substring(point));
				}
				// Restores the line breaks that readLine drops, so the rewritten layout keeps its
				// lines.
				sb.append('\n');
			}
			xulInput = string2InputStream(sb.toString());
			mark.mark("end");
			XulLog.d(TAG, mark.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After an IOException, the input stream itself is returned instead of rewritten text.
		return xulInput;
	}

	private static String getValue(String refKey) {
		if (!TextUtils.isEmpty(refKey)) {
			return LangCollection.i().getValue(refKey);
		}
		return refKey;
	}

	public static final String getText(String refKey) {
		return getValue(refKey);
	}

	public static void onLocalChanged(String lang) {
		// Nothing happens when the language is unchanged. Otherwise the order matters: entries and
		// parsed layouts are cleared, and the new language is stored so getLang returns it. App
		// entries and then plugin entries are loaded, and only then are layouts reloaded, because
		// substitution reads the table at load time.
		if (!LangCollection.i().getLocal().equals(lang)) {
			LangCollection.i().clear();
			XulManager.clear();
			LangCollection.i().setLocal(lang);
			_loadLangEntity();
			reloadPluginsLang(lang);
			reloadXulLayout();
		}
	}

	private static void reloadPluginsLang(String lang) {
		List<XulPlugin> plugins = XulPluginManager.getAllPlugins();
		for (XulPlugin plugin : plugins) {
			loadLanguage(plugin, lang);
		}
	}

	public static final void reloadXulLayout() {
		// The names are copied and the list is cleared because loadXul appends each name again.
		// Without clearing, every reload would duplicate the list.
		List<String> loadedXulLayout1 = new ArrayList<String>(loadedXulLayout);
		loadedXulLayout.clear();
		for (String s : loadedXulLayout1) {
			loadXul(s);
		}
	}

	public static final InputStream string2InputStream(String value) {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(value.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bais;
	}

	/**
	 * 装载语言文件
	 */
	public static void loadLanguage(XulPlugin plugin, String lang) {
		String pageName = plugin.getName();
		String path = String.format(FORMAT, pageName, lang);
		InputStream inputStream = PluginApplication.getAppInstance().xulGetAssets(path);
		if (inputStream == null) {
			// not found !
			path = String.format(FORMAT, pageName, DEFAULT_LANG);
			inputStream = PluginApplication.getAppInstance().xulGetAssets(path);
		}
		loadLanguageFromInputStream(inputStream);
	}

	public static void loadLanguage(XulPlugin plugin) {
		loadLanguage(plugin, getLang());
	}

	private static class LangEntity {
		private String refKey;
		private String value;

		@Override
		public String toString() {
			return "LangEntity{" +
					"refKey='" + refKey + '\'' +
					", value='" + value + '\'' +
					'}';
		}
	}

	/**
	 * register的时候，一定要batch，进去localLangs里的list并不是线程安全的
	 */
	public static class LangCollection {
		private static final LangCollection INSTANCE = new LangCollection();
		/**
		 * Entries are kept in registration order, and lookups scan from the front. When a key is
		 * registered twice, the earlier entry wins; after a language change, app entries win over
		 * plugin entries.
		 */
		private Deque<LangEntity> localLangs;
		private String local;

		private LangCollection() {
			local = ((PluginApplication) (PluginApplication.getAppInstance())).getCurrentLang();
			localLangs = new ArrayDeque<LangEntity>();
		}

		public static final LangCollection i() {
			return INSTANCE;
		}

		/**
		 * 注册对象
		 */
		public void register(LangEntity entity) {
			localLangs.add(entity);
		}

		public void clear() {
			localLangs.clear();
		}

		public String getLocal() {
			return local;
		}

		public void setLocal(String local) {
			this.local = local;
		}


		public String getValue(String refKey) {
			for (LangEntity e : localLangs) {
				if (equals(refKey, e)) {
					return e.value;
				}
			}
			return "${" + refKey + "}";
		}

		/**
		 * Changes only the first entry with that key and returns its old value. An unknown key
		 * returns null and adds nothing.
		 */
		public String update(String key, String value) {
			String oldValue = null;
			for (LangEntity e : localLangs) {
				if (equals(key, e)) {
					oldValue = e.value;
					e.value = value;
					break;
				}
			}
			return oldValue;
		}

		public static boolean equals(String key, LangEntity entity) {
			// A null key throws NullPointerException; LanguageHelper.getValue only calls this with
			// a non-empty key.
			return key.equals(entity.refKey);
		}
	}

	public static String update(String key, String value) {
		return LangCollection.i().update(key, value);
	}
}
