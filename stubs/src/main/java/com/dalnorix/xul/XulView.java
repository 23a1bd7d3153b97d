// Stand-in for the UI engine (a node of a page: id, type, classes, attrs, styles, actions, bindings),
// written from the app's callers.
package com.dalnorix.xul;

import android.view.KeyEvent;

import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class XulView {
	final XulRenderContext _ctx;
	XulArea _parent;
	String _id;
	String _type;
	final ArrayList<String> _classes = new ArrayList<String>();
	final LinkedHashMap<String, XulAttr> _attrs = new LinkedHashMap<String, XulAttr>();
	final LinkedHashMap<String, XulStyle> _styles = new LinkedHashMap<String, XulStyle>();
	final ArrayList<XulAction> _actions = new ArrayList<XulAction>();
	String _binding;
	ArrayList<XulDataNode> _bindingCtx;
	String _focusMode;
	XulViewRender _render;
	IXulExternalView _ext;
	private WeakReference<XulView> _weakRef;

	XulView(XulRenderContext ctx) {
		_ctx = ctx;
	}

	static final class XulAction {
		final String event;
		final String type;
		final String command;

		XulAction(String event, String type, String command) {
			this.event = event;
			this.type = type;
			this.command = command;
		}
	}

	public String getId() {
		return _id;
	}

	/**
	 * Host hook: the layout type (render type, "Android.*" external type, area kind) or null.
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Host hook: the classes of the view.
	 */
	public String[] getClasses() {
		return _classes.toArray(new String[0]);
	}

	/**
	 * Host hook: names of every attr the view has, its own and its selectors'.
	 */
	public ArrayList<String> getAttrNames() {
		LinkedHashSet<String> names = new LinkedHashSet<String>(_attrs.keySet());
		XulManager.selectorNames(this, "attr", names);
		return new ArrayList<String>(names);
	}

	/**
	 * A value as the layout gives it: from a @ScriptMethod of the page's behavior, else the first
	 * node selected by the binding, else the plain value.
	 */
	public String resolveValue(String value, String binding, String script) {
		if (script != null) {
			Object r = _ctx.callScript(this, script, new ArrayList<Object>());
			if (r != null) {
				return r.toString();
			}
		}
		if (binding != null) {
			String v = getBindingValue(binding);
			if (v != null) {
				return v;
			}
		}
		return value;
	}

	String getBindingValue(String expr) {
		ArrayList<XulDataNode> sel = _ctx.select(expr, getBindingData());
		return sel.isEmpty() ? null : sel.get(0).getValue();
	}

	public XulArea getParentView() {
		return _parent;
	}

	public String getAttrString(String name) {
		XulAttr attr = getAttr(name);
		return attr == null ? null : attr.getStringValue();
	}

	public XulAttr getAttr(String name) {
		XulAttr attr = _attrs.get(name);
		if (attr == null) {
			String v = XulManager.selectorValue(this, "attr", name);
			if (v != null) {
				attr = new XulAttr(this, name, v, null, null);
			}
		}
		return attr;
	}

	public XulAttr getAttr(int tagId) {
		return getAttr(XulPropNameCache.id2Name(tagId));
	}

	public void setAttr(String name, String value) {
		if (value == null) {
			_attrs.remove(name);
		} else {
			_attrs.put(name, new XulAttr(this, name, value, null, null));
		}
	}

	public void setAttr(int tagId, String value) {
		setAttr(XulPropNameCache.id2Name(tagId), value);
	}

	public XulStyle getStyle(String name) {
		XulStyle style = _styles.get(name);
		if (style == null) {
			String v = XulManager.selectorValue(this, "style", name);
			if (v != null) {
				style = new XulStyle(this, name, v, null);
			}
		}
		return style;
	}

	public String getStyleString(String name) {
		XulStyle style = getStyle(name);
		return style == null ? null : style.getStringValue();
	}

	public void setStyle(String name, String value) {
		if (value == null) {
			_styles.remove(name);
		} else {
			_styles.put(name, new XulStyle(this, name, value, null));
		}
	}

	public void setStyle(int tagId, String value) {
		setStyle(XulPropNameCache.id2Name(tagId), value);
	}

	public boolean addClass(String cls) {
		if (_classes.contains(cls)) {
			return false;
		}
		_classes.add(cls);
		return true;
	}

	public boolean removeClass(String cls) {
		return _classes.remove(cls);
	}

	public boolean hasClass(String cls) {
		return _classes.contains(cls);
	}

	public void resetRender() {
		_ctx.resetView(this);
	}

	public XulViewRender getRender() {
		return _render;
	}

	public XulPage getOwnerPage() {
		return _ctx.getPage();
	}

	/**
	 * The nodes bound to this view: its own binding's selection, else its context (set by code or a
	 * template copy), else its parent's.
	 */
	public ArrayList<XulDataNode> getBindingData() {
		ArrayList<XulDataNode> ctx = _bindingCtx != null ? _bindingCtx : (_parent == null ? null : _parent.getBindingData());
		if (_binding == null) {
			return ctx;
		}
		return _ctx.select(_binding, ctx);
	}

	public XulDataNode getBindingData(int idx) {
		ArrayList<XulDataNode> data = getBindingData();
		return data != null && idx >= 0 && idx < data.size() ? data.get(idx) : null;
	}

	public void setBindingCtx(ArrayList<XulDataNode> ctx) {
		_bindingCtx = ctx;
	}

	public String getBinding() {
		return _binding;
	}

	public IXulExternalView getExternalView() {
		return _ext;
	}

	public int getWidth() {
		return XulUtils.tryParseInt(getAttrString("width"));
	}

	public int getHeight() {
		return XulUtils.tryParseInt(getAttrString("height"));
	}

	/**
	 * False when it or an ancestor has display:none, or it was removed from its page.
	 */
	public boolean isVisible() {
		XulView v = this;
		for (; v._parent != null; v = v._parent) {
			if ("none".equals(v.getStyleString("display"))) {
				return false;
			}
		}
		return v == _ctx.getLayout() && !"none".equals(v.getStyleString("display"));
	}

	public boolean onKeyEvent(KeyEvent ev) {
		if (_ext != null && _ext.extOnKeyEvent(ev)) {
			return true;
		}
		return _render != null && _render.onKeyEvent(ev);
	}

	public WeakReference<XulView> getWeakReference() {
		if (_weakRef == null) {
			_weakRef = new WeakReference<XulView>(this);
		}
		return _weakRef;
	}

	public XulArrayList<XulView> findItemsByClass(String cls) {
		return new XulArrayList<XulView>();
	}

	boolean hasAction(String event) {
		for (XulAction a : _actions) {
			if (event.equals(a.event)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "#" + _id;
	}
}
