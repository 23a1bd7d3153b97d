// Stand-in for the UI engine (loaded layout files, page size, page creation), written from the app's callers.
package com.dalnorix.xul;

import android.content.res.Resources;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import javax.xml.parsers.DocumentBuilderFactory;

public class XulManager {
	private static final String TAG = "XulManager";
	private static final LinkedHashMap<String, XulElement> _files = new LinkedHashMap<String, XulElement>();
	private static final HashMap<String, XulElement> _pages = new HashMap<String, XulElement>();
	private static final HashMap<String, XulElement> _components = new HashMap<String, XulElement>();
	private static final ArrayList<XulElement> _selects = new ArrayList<XulElement>();
	private static final ArrayList<XulRenderContext> _live = new ArrayList<XulRenderContext>();
	private static int _pageWidth = 1920;
	private static int _pageHeight = 1080;

	public static synchronized boolean loadXul(InputStream in, String path) {
		if (in == null) {
			return false;
		}
		try {
			XulElement root = XulElement.fromDom(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
			_files.put(path, root);
		} catch (Exception e) {
			XulLog.e(TAG, "cannot load " + path + ": " + e);
			return false;
		}
		reindex();
		return true;
	}

	private static void reindex() {
		_pages.clear();
		_components.clear();
		_selects.clear();
		for (XulElement root : _files.values()) {
			for (XulElement e : root.children) {
				String id = e.attr("id");
				if ("page".equals(e.tag) && id != null && !_pages.containsKey(id)) {
					_pages.put(id, e);
				} else if ("component".equals(e.tag) && id != null && !_components.containsKey(id)) {
					_components.put(id, e);
				} else if ("selector".equals(e.tag)) {
					_selects.addAll(e.children);
				}
			}
		}
	}

	public static synchronized boolean isXulLoaded(String path) {
		return _files.containsKey(path);
	}

	public static synchronized void clear() {
		_files.clear();
		reindex();
	}

	public static void setPageSize(int w, int h) {
		_pageWidth = w;
		_pageHeight = h;
	}

	public static int getPageWidth() {
		return _pageWidth;
	}

	public static int getPageHeight() {
		return _pageHeight;
	}

	public static float getGlobalXScalar() {
		return (float) Resources.getSystem().getDisplayMetrics().widthPixels / _pageWidth;
	}

	public static float getGlobalYScalar() {
		return (float) Resources.getSystem().getDisplayMetrics().heightPixels / _pageHeight;
	}

	public static XulRenderContext createXulRender(String pageId, XulRenderContext.IXulRenderHandler handler) {
		XulElement page;
		synchronized (XulManager.class) {
			page = pageId == null ? null : _pages.get(pageId);
		}
		if (page == null) {
			XulLog.e(TAG, "no page " + pageId);
			return null;
		}
		return new XulRenderContext(page, handler);
	}

	/**
	 * Host hook: every render context not yet destroyed, oldest first.
	 */
	public static synchronized ArrayList<XulRenderContext> getLiveRenderContexts() {
		return new ArrayList<XulRenderContext>(_live);
	}

	static synchronized void onContextCreated(XulRenderContext ctx) {
		_live.add(ctx);
	}

	static synchronized void onContextDestroyed(XulRenderContext ctx) {
		_live.remove(ctx);
	}

	static synchronized XulElement getComponent(String id) {
		return _components.get(id);
	}

	/**
	 * Value of a style ("style") or attr ("attr") from the selectors: the last matching id rule
	 * wins over the last matching class rule.
	 */
	static synchronized String selectorValue(XulView v, String kind, String name) {
		String byId = null;
		String byClass = null;
		for (XulElement rule : _selects) {
			boolean idMatch = rule.attr("id") != null && rule.attr("id").equals(v.getId());
			if (!idMatch && (rule.attr("class") == null || !v.hasClass(rule.attr("class")))) {
				continue;
			}
			for (XulElement c : rule.children) {
				if (kind.equals(c.tag) && name.equals(c.attr("name"))) {
					if (idMatch) {
						byId = c.text;
					} else {
						byClass = c.text;
					}
				}
			}
		}
		return byId != null ? byId : byClass;
	}

	static synchronized void selectorNames(XulView v, String kind, LinkedHashSet<String> names) {
		for (XulElement rule : _selects) {
			boolean idMatch = rule.attr("id") != null && rule.attr("id").equals(v.getId());
			if (idMatch || (rule.attr("class") != null && v.hasClass(rule.attr("class")))) {
				for (XulElement c : rule.children) {
					if (kind.equals(c.tag) && c.attr("name") != null) {
						names.add(c.attr("name"));
					}
				}
			}
		}
	}
}
