// Stand-in for the UI engine (one live page: view tree, bindings, focus, keys, actions; nothing is drawn),
// written from the app's callers.
package com.dalnorix.xul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Script.IScriptArguments;
import com.dalnorix.xul.Script.IScriptContext;
import com.dalnorix.xul.Script.IScriptableObject;
import com.dalnorix.xul.ScriptWrappr.Annotation.ScriptMethod;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XulRenderContext {
	private static final String TAG = "XulRenderContext";
	/**
	 * onRenderEvent id of a focus change; data is XulView[]{oldFocus, newFocus}.
	 */
	public static final int EVENT_FOCUS_CHANGED = 0x1001;
	private static final Pattern PLACEHOLDER = Pattern.compile("%\\{([^}]*)\\}");
	private static final Paint _picPaint = new Paint();
	private static final Paint _alphaPicPaint = new Paint();
	private static final Paint _solidPaint = new Paint();
	private static final Paint _strokePaint = new Paint();
	private static final Paint _textPaint = new Paint();

	private final IXulRenderHandler _handler;
	private final XulElement _pageElement;
	private final XulPage _page;
	private final XulLayout _layout;
	private final HashMap<String, XulDataNode> _bindings = new HashMap<String, XulDataNode>();
	private XulView _focus;
	private Object _behavior;
	private boolean _ready;
	private boolean _destroyed;
	private boolean _suspended;
	private boolean _pumpPosted;

	XulRenderContext(XulElement pageElement, IXulRenderHandler handler) {
		_handler = handler;
		_pageElement = pageElement;
		_page = new XulPage(this);
		for (XulElement e : pageElement.children) {
			if ("binding".equals(e.tag) && e.attr("id") != null) {
				_bindings.put(e.attr("id"), bindingData(e));
			}
		}
		_layout = new XulLayout(this);
		applyProps(_layout, pageElement);
		buildChildren(_layout, pageElement);
		XulManager.onContextCreated(this);
		attachSubtree(_layout);
		handler.uiRun(new Runnable() {
			@Override
			public void run() {
				onReady();
			}
		});
	}

	private static XulDataNode bindingData(XulElement e) {
		String url = e.attr("url");
		if (url != null) {
			InputStream in = XulWorker.loadData(url);
			XulDataNode node = in == null ? null : XulDataNode.build(in);
			if (node != null) {
				return node;
			}
		}
		return e.toDataNode();
	}

	public static Paint getDefPicPaint() {
		return _picPaint;
	}

	public static Paint getDefAlphaPicPaint() {
		return _alphaPicPaint;
	}

	public static Paint getDefSolidPaint() {
		return _solidPaint;
	}

	public static Paint getDefStrokePaint() {
		return _strokePaint;
	}

	public static Paint getDefTextPaint() {
		return _textPaint;
	}

	// ---- building ----

	private void applyProps(XulView v, XulElement e) {
		for (String k : e.attrs.keySet()) {
			String val = e.attrs.get(k);
			if ("id".equals(k)) {
				v._id = val;
			} else if ("type".equals(k)) {
				v._type = val;
			} else if ("class".equals(k)) {
				for (String c : val.trim().split("\\s+")) {
					if (c.length() > 0) {
						v._classes.add(c);
					}
				}
			} else if ("binding".equals(k)) {
				v._binding = val;
			} else if (!(v == _layout && "behavior".equals(k))) {
				v.setAttr(k, val);
			}
		}
		for (XulElement c : e.children) {
			if ("attr".equals(c.tag) && c.attr("name") != null) {
				v._attrs.put(c.attr("name"), new com.dalnorix.xul.Prop.XulAttr(v, c.attr("name"), c.text, c.attr("binding"), c.attr("script")));
			} else if ("style".equals(c.tag) && c.attr("name") != null) {
				v._styles.put(c.attr("name"), new com.dalnorix.xul.Prop.XulStyle(v, c.attr("name"), c.text, c.attr("binding")));
			} else if ("action".equals(c.tag)) {
				v._actions.add(new XulView.XulAction(c.attr("event"), c.attr("type"), c.text));
			} else if ("focus".equals(c.tag)) {
				v._focusMode = c.attr("mode");
			} else if ("template".equals(c.tag) && v instanceof XulArea) {
				((XulArea) v)._template = c;
			}
		}
	}

	private XulView buildView(XulElement e, XulArea parent, ArrayList<XulDataNode> ctx) {
		XulView v = "area".equals(e.tag) ? new XulArea(this) : new XulItem(this);
		v._parent = parent;
		v._bindingCtx = ctx;
		parent._children.add(v);
		applyProps(v, e);
		if (v instanceof XulArea) {
			buildChildren((XulArea) v, e);
		}
		return v;
	}

	private void buildChildren(XulArea a, XulElement e) {
		for (XulElement c : e.children) {
			if ("area".equals(c.tag) || "item".equals(c.tag)) {
				buildView(c, a, null);
			}
		}
		if (a._template != null && a._binding != null) {
			instantiate(a, a.getBindingData());
		}
		String comp = a.getAttrString("component");
		if (comp != null) {
			buildComponent(a, comp);
		}
	}

	private void instantiate(XulArea a, ArrayList<XulDataNode> nodes) {
		a._instancedFor = nodes == null ? new ArrayList<XulDataNode>() : new ArrayList<XulDataNode>(nodes);
		for (XulDataNode node : a._instancedFor) {
			addTemplateCopy(a, node);
		}
	}

	/**
	 * Builds one copy of the area's template bound to node; the copies' views are returned.
	 */
	ArrayList<XulView> addTemplateCopy(XulArea a, XulDataNode node) {
		ArrayList<XulView> built = new ArrayList<XulView>();
		if (a._template == null) {
			return built;
		}
		ArrayList<XulDataNode> ctx = new ArrayList<XulDataNode>();
		ctx.add(node);
		for (XulElement c : a._template.children) {
			if ("area".equals(c.tag) || "item".equals(c.tag)) {
				XulView v = buildView(c, a, ctx);
				a._templateViews.add(v);
				built.add(v);
			}
		}
		return built;
	}

	private void buildComponent(XulArea a, String id) {
		a._shownComponent = id;
		XulElement ce = XulManager.getComponent(id);
		if (ce == null) {
			XulLog.e(TAG, "no component " + id);
			return;
		}
		for (XulElement c : ce.children) {
			if ("area".equals(c.tag) || "item".equals(c.tag)) {
				a._componentViews.add(buildView(c, a, null));
			} else if ("action".equals(c.tag)) {
				a._componentActions.add(new XulView.XulAction(c.attr("event"), c.attr("type"), c.text));
			}
		}
	}

	/**
	 * Creates the renders and external views a (new) subtree needs, then lets renders read it.
	 */
	void attachSubtree(XulView root) {
		ArrayList<XulView> views = walk(root);
		for (XulView v : views) {
			if (v._type == null) {
				continue;
			}
			if (v._render == null) {
				v._render = XulRenderFactory.createRender(v instanceof XulArea ? "area" : "item", v._type, this, v);
			}
			if (v._ext == null && v._type.startsWith("Android.")) {
				float xs = getXScalar();
				float ys = getYScalar();
				v._ext = _handler.createExternalView(v._type,
						XulUtils.roundToInt(XulUtils.tryParseInt(v.getAttrString("x")) * xs),
						XulUtils.roundToInt(XulUtils.tryParseInt(v.getAttrString("y")) * ys),
						XulUtils.roundToInt(v.getWidth() * xs), XulUtils.roundToInt(v.getHeight() * ys), v);
			}
		}
		syncRenders(views);
	}

	private void syncRenders(List<XulView> views) {
		for (XulView v : views) {
			if (v._render != null) {
				v._render.xulSyncNow();
			}
		}
	}

	void removeView(XulView v) {
		for (XulView d : walk(v)) {
			if (d == _focus) {
				_focus = null;
			}
			if (d._render != null) {
				d._render.destroy();
			}
			if (d._ext != null) {
				d._ext.extDestroy();
			}
		}
		if (v._parent != null) {
			v._parent._children.remove(v);
		}
		v._parent = null;
	}

	/**
	 * The subtree of root in document order, root first.
	 */
	ArrayList<XulView> walk(XulView root) {
		ArrayList<XulView> out = new ArrayList<XulView>();
		walk(root, out);
		return out;
	}

	private static void walk(XulView v, ArrayList<XulView> out) {
		out.add(v);
		if (v instanceof XulArea) {
			for (XulView c : new ArrayList<XulView>(((XulArea) v)._children)) {
				walk(c, out);
			}
		}
	}

	// ---- readiness, refresh ----

	private void onReady() {
		if (_destroyed) {
			return;
		}
		_ready = true;
		_handler.onRenderIsReady();
		if (_destroyed) {
			return;
		}
		if (_focus == null) {
			setFocus(nextFocusable(null, true));
		}
		fireLoad(_layout);
		schedulePump();
	}

	private void fireLoad(XulView root) {
		for (XulView v : walk(root)) {
			if (v._parent == null && v != _layout) {
				continue;
			}
			if (v instanceof XulArea) {
				for (XulView.XulAction a : new ArrayList<XulView.XulAction>(((XulArea) v)._componentActions)) {
					if ("load".equals(a.event)) {
						runAction(v, a);
					}
				}
			}
			fireAction(v, "load");
		}
	}

	void resetView(XulView v) {
		if (_destroyed) {
			return;
		}
		if (v instanceof XulArea) {
			XulArea a = (XulArea) v;
			String comp = a.getAttrString("component");
			if (comp != null && !comp.equals(a._shownComponent)) {
				for (XulView c : new ArrayList<XulView>(a._componentViews)) {
					removeView(c);
				}
				a._componentViews.clear();
				a._componentActions.clear();
				buildComponent(a, comp);
				for (XulView c : new ArrayList<XulView>(a._componentViews)) {
					attachSubtree(c);
				}
				if (_ready) {
					for (XulView.XulAction act : new ArrayList<XulView.XulAction>(a._componentActions)) {
						if ("load".equals(act.event)) {
							runAction(a, act);
						}
					}
					for (XulView c : new ArrayList<XulView>(a._componentViews)) {
						fireLoad(c);
					}
				}
			}
		}
		ArrayList<XulView> views = walk(v);
		syncRenders(views);
		for (XulView d : views) {
			if (d._ext != null) {
				d._ext.extSyncData();
			}
		}
		markDirty();
	}

	/**
	 * Rebuilds the template copies of every area in the subtree whose selected nodes changed.
	 */
	private void rebindTemplates(XulView v, ArrayList<XulArea> updated) {
		if (!(v instanceof XulArea)) {
			return;
		}
		XulArea a = (XulArea) v;
		ArrayList<XulView> fresh = new ArrayList<XulView>();
		if (a._template != null && a._binding != null) {
			ArrayList<XulDataNode> sel = a.getBindingData();
			if (!sameNodes(sel, a._instancedFor)) {
				for (XulView c : new ArrayList<XulView>(a._templateViews)) {
					removeView(c);
				}
				a._templateViews.clear();
				instantiate(a, sel);
				fresh.addAll(a._templateViews);
				for (XulView c : fresh) {
					attachSubtree(c);
				}
				updated.add(a);
			}
		}
		for (XulView c : new ArrayList<XulView>(a._children)) {
			if (!fresh.contains(c)) {
				rebindTemplates(c, updated);
			}
		}
	}

	private static boolean sameNodes(List<XulDataNode> a, List<XulDataNode> b) {
		int na = a == null ? 0 : a.size();
		int nb = b == null ? 0 : b.size();
		if (na != nb) {
			return false;
		}
		for (int i = 0; i < na; i++) {
			if (a.get(i) != b.get(i)) {
				return false;
			}
		}
		return true;
	}

	void rebind(XulArea area) {
		if (_destroyed) {
			return;
		}
		rebindTemplates(area, new ArrayList<XulArea>());
		resetView(area);
	}

	public void refreshBinding(String bindingId, XulDataNode data) {
		if (_destroyed) {
			return;
		}
		_bindings.put(bindingId, data);
		ArrayList<XulArea> updated = new ArrayList<XulArea>();
		rebindTemplates(_layout, updated);
		ArrayList<XulView> views = walk(_layout);
		syncRenders(views);
		for (XulView v : views) {
			if (v._ext != null) {
				v._ext.extSyncData();
			}
			if (v instanceof XulArea && (updated.contains(v) || refersTo(v._binding, bindingId))) {
				fireAction(v, "bindingUpdated");
			}
		}
		markDirty();
	}

	private static boolean refersTo(String expr, String bindingId) {
		return expr != null && (expr.trim().equals("#" + bindingId) || expr.trim().startsWith("#" + bindingId + "/"));
	}

	/**
	 * Nodes selected by a binding expression: "#name" starts at a binding's root, otherwise at ctx;
	 * each "/"-step selects children by name ("*" any, "." self, "@x" attribute x).
	 */
	ArrayList<XulDataNode> select(String expr, List<XulDataNode> ctx) {
		ArrayList<XulDataNode> cur = new ArrayList<XulDataNode>();
		String[] steps = expr.trim().split("/");
		int i = 0;
		if (steps.length > 0 && steps[0].startsWith("#")) {
			XulDataNode root = _bindings.get(steps[0].substring(1));
			if (root != null) {
				cur.add(root);
			}
			i = 1;
		} else if (ctx != null) {
			cur.addAll(ctx);
		}
		for (; i < steps.length; i++) {
			String step = steps[i].trim();
			if (step.length() == 0 || ".".equals(step)) {
				continue;
			}
			ArrayList<XulDataNode> next = new ArrayList<XulDataNode>();
			for (XulDataNode n : cur) {
				if (step.startsWith("@")) {
					XulDataNode attr = n.getAttributes() == null ? null : n.getAttributes().get(step.substring(1));
					if (attr != null) {
						next.add(attr);
					}
					continue;
				}
				for (XulDataNode c = n.getFirstChild(); c != null; c = c.getNext()) {
					if ("*".equals(step) || step.equals(c.getName())) {
						next.add(c);
					}
				}
			}
			cur = next;
		}
		return cur;
	}

	// ---- images ----

	/**
	 * Asks for a redraw and for another round of image collection from the renders.
	 */
	public void markDirty() {
		if (_destroyed) {
			return;
		}
		_handler.invalidate(null);
		schedulePump();
	}

	private void schedulePump() {
		synchronized (this) {
			if (_pumpPosted || _destroyed) {
				return;
			}
			_pumpPosted = true;
		}
		_handler.uiRun(new Runnable() {
			@Override
			public void run() {
				synchronized (XulRenderContext.this) {
					_pumpPosted = false;
				}
				if (_destroyed || _suspended) {
					return;
				}
				for (XulView v : walk(_layout)) {
					if (v._render != null) {
						v._render.xulLayoutNow();
						XulWorker.DrawableItem item = v._render.collectPendingImageItem();
						if (item != null) {
							XulWorker.loadImage(item, _handler);
						}
					}
				}
			}
		}, 30);
	}

	// ---- focus, keys, actions ----

	XulView getFocus() {
		return _focus;
	}

	private boolean isFocusable(XulView v) {
		if ("nofocus".equals(v._focusMode) || !v.isVisible()) {
			return false;
		}
		if ("focusable".equals(v._focusMode)) {
			return true;
		}
		if (v._render != null && v._render.getDefaultFocusMode() == XulViewRender.FOCUS_MODE_NOFOCUS) {
			return false;
		}
		return v.hasAction("click");
	}

	/**
	 * The first focusable view after (forward) or before from in document order; from == null
	 * starts at the beginning.
	 */
	private XulView nextFocusable(XulView from, boolean forward) {
		ArrayList<XulView> all = walk(_layout);
		int idx = from == null ? -1 : all.indexOf(from);
		if (!forward && idx < 0) {
			return null;
		}
		for (int i = forward ? idx + 1 : idx - 1; i >= 0 && i < all.size(); i += forward ? 1 : -1) {
			XulView v = all.get(i);
			if (isFocusable(v) && (from == null || !walk(v).contains(from))) {
				return v;
			}
		}
		return null;
	}

	boolean requestFocus(XulView v) {
		if (v == null || _destroyed) {
			return false;
		}
		XulView target = v;
		if (v instanceof XulArea && !isFocusable(v)) {
			XulArea a = (XulArea) v;
			target = null;
			if (a._dynamicFocus != null && walk(a).contains(a._dynamicFocus) && isFocusable(a._dynamicFocus)) {
				target = a._dynamicFocus;
			}
			for (XulView d : walk(a)) {
				if (target == null && d != a && isFocusable(d)) {
					target = d;
				}
			}
			if (target == null) {
				return false;
			}
		}
		setFocus(target);
		return true;
	}

	private void setFocus(XulView nv) {
		XulView old = _focus;
		if (old == nv) {
			return;
		}
		_focus = nv;
		if (old != null) {
			if (old._ext != null) {
				old._ext.extOnBlur();
			}
			fireAction(old, "blur");
		}
		if (nv != null) {
			if (nv._ext != null) {
				nv._ext.extOnFocus();
			}
			fireAction(nv, "focus");
		}
		_handler.onRenderEvent(EVENT_FOCUS_CHANGED, 0, 0, new XulView[]{old, nv});
	}

	/**
	 * Default key handling: the focused view (its native view or render) first, then arrows move
	 * the focus in document order, and OK/ENTER/DPAD_CENTER fires the focused view's click on key up.
	 */
	public boolean onKeyEvent(KeyEvent ev) {
		if (_destroyed) {
			return false;
		}
		if (_focus != null && _focus.onKeyEvent(ev)) {
			return true;
		}
		int code = ev.getKeyCode();
		switch (code) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (ev.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				boolean forward = code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_DOWN;
				XulView next = _focus == null ? nextFocusable(null, true) : nextFocusable(_focus, forward);
				if (next == null) {
					return false;
				}
				setFocus(next);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				if (_focus == null || !_focus.hasAction("click")) {
					return false;
				}
				if (ev.getAction() == KeyEvent.ACTION_UP) {
					fireAction(_focus, "click");
				}
				return true;
			default:
				return false;
		}
	}

	public boolean onMotionEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * Fires the view's actions of an event; false when it has none.
	 */
	boolean fireAction(XulView v, String event) {
		boolean any = false;
		for (XulView.XulAction a : new ArrayList<XulView.XulAction>(v._actions)) {
			if (event.equals(a.event)) {
				any = true;
				runAction(v, a);
			}
		}
		return any;
	}

	private void runAction(XulView v, XulView.XulAction a) {
		if (_destroyed) {
			return;
		}
		String command = fillCommand(v, a.command);
		if ("script".equals(a.type)) {
			int open = command.indexOf('(');
			String name = (open < 0 ? command : command.substring(0, open)).trim();
			String argText = open < 0 ? "" : command.substring(open + 1, Math.max(open + 1, command.lastIndexOf(')')));
			callScript(v, name, parseArgs(v, argText));
			return;
		}
		_handler.onDoAction(v, a.event, a.type, command, v.getBindingData(0));
	}

	private String fillCommand(XulView v, String command) {
		if (command == null) {
			return "";
		}
		Matcher m = PLACEHOLDER.matcher(command);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1).trim();
			String val;
			if (key.startsWith("#")) {
				XulView t = findItemById(key.substring(1));
				val = t == null ? null : t.getAttrString("text");
				if (t != null && t._ext != null) {
					val = t._ext.getAttr("text", val);
				}
			} else if ("@index".equals(key)) {
				XulView item = v;
				while (item._parent != null && item._parent._template == null) {
					item = item._parent;
				}
				val = item._parent == null ? "-1" : String.valueOf(item._parent._children.indexOf(item));
			} else {
				val = v.getBindingValue(key);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(val == null ? "" : val));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static ArrayList<Object> parseArgs(XulView v, String text) {
		ArrayList<Object> args = new ArrayList<Object>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == ',' || Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'' || c == '"') {
				int end = text.indexOf(c, i + 1);
				end = end < 0 ? text.length() : end;
				args.add(text.substring(i + 1, end));
				i = end + 1;
			} else {
				int end = text.indexOf(',', i);
				end = end < 0 ? text.length() : end;
				String token = text.substring(i, end).trim();
				args.add("this".equals(token) ? (Object) v : token);
				i = end;
			}
		}
		return args;
	}

	/**
	 * Calls the page behavior's @ScriptMethod(name) with (IScriptContext[, IScriptArguments]); null
	 * when there is no behavior or no such method.
	 */
	Object callScript(XulView v, String name, final ArrayList<Object> args) {
		Object target = _behavior;
		if (target == null) {
			return null;
		}
		for (Method m : target.getClass().getMethods()) {
			ScriptMethod sm = m.getAnnotation(ScriptMethod.class);
			if (sm == null || !sm.value().equals(name)) {
				continue;
			}
			IScriptContext sctx = new IScriptContext() {
			};
			IScriptArguments sargs = new IScriptArguments() {
				@Override
				public int size() {
					return args.size();
				}

				@Override
				public String getString(int idx) {
					Object o = args.get(idx);
					return o instanceof String ? (String) o : null;
				}

				@Override
				public IScriptableObject getScriptableObject(int idx) {
					final Object o = args.get(idx);
					return new IScriptableObject() {
						@Override
						public IScriptableObject getObjectValue() {
							return this;
						}

						@Override
						public Object getUnwrappedObject() {
							return o;
						}
					};
				}
			};
			try {
				return m.getParameterTypes().length == 1 ? m.invoke(target, sctx) : m.invoke(target, sctx, sargs);
			} catch (Exception e) {
				XulLog.e(TAG, e);
				return null;
			}
		}
		XulLog.w(TAG, "no script method " + name);
		return null;
	}

	// ---- public API ----

	public boolean beginDraw(Canvas c, Rect rc) {
		return false;
	}

	public void endDraw() {
	}

	public void destroy() {
		if (_destroyed) {
			return;
		}
		_destroyed = true;
		XulManager.onContextDestroyed(this);
		for (XulView v : walk(_layout)) {
			if (v._render != null) {
				v._render.destroy();
			}
			if (v._ext != null) {
				v._ext.extDestroy();
			}
		}
	}

	public boolean isDestroyed() {
		return _destroyed;
	}

	public boolean isReady() {
		return _ready;
	}

	public boolean isSuspended() {
		return _suspended;
	}

	public void suspend(boolean s) {
		_suspended = s;
		if (!s) {
			schedulePump();
		}
	}

	public XulView findItemById(String id) {
		if (id == null) {
			return null;
		}
		for (XulView v : walk(_layout)) {
			if (id.equals(v._id)) {
				return v;
			}
		}
		return null;
	}

	public XulArrayList<XulView> findItemsByClass(String cls) {
		XulArrayList<XulView> out = new XulArrayList<XulView>();
		for (XulView v : walk(_layout)) {
			if (v.hasClass(cls)) {
				out.add(v);
			}
		}
		return out;
	}

	public XulView findCustomItemByExtView(IXulExternalView ext) {
		for (XulView v : walk(_layout)) {
			if (ext != null && v._ext == ext) {
				return v;
			}
		}
		return null;
	}

	public XulLayout getLayout() {
		return _layout;
	}

	public XulPage getPage() {
		return _page;
	}

	public float getXScalar() {
		return _page.getXScalar();
	}

	public float getYScalar() {
		return _page.getYScalar();
	}

	public void uiRun(Runnable r) {
		_handler.uiRun(r);
	}

	public void uiRun(Runnable r, int delayMs) {
		_handler.uiRun(r, delayMs);
	}

	public Object getDefaultActionCallback() {
		return this;
	}

	public XulCreator newXulCreator() {
		final ArrayList<XulView> created = new ArrayList<XulView>();
		return new XulCreator() {
			@Override
			public XulArea createChildArea(XulArea parent, String type) {
				XulArea a = new XulArea(XulRenderContext.this);
				return (XulArea) add(a, parent, type);
			}

			@Override
			public XulItem createChildItem(XulArea parent, String type) {
				XulItem i = new XulItem(XulRenderContext.this);
				return (XulItem) add(i, parent, type);
			}

			private XulView add(XulView v, XulArea parent, String type) {
				v._type = type == null || type.length() == 0 ? null : type;
				v._parent = parent;
				parent._children.add(v);
				created.add(v);
				return v;
			}

			@Override
			public void finish() {
				for (XulView v : created) {
					attachSubtree(v);
				}
				created.clear();
			}
		};
	}

	/**
	 * Attaches the behavior a layout's scripts call and the host hooks report.
	 */
	public void setBehavior(Object behavior) {
		_behavior = behavior;
	}

	/**
	 * Host hook: the behavior attached to this page, or null.
	 */
	public Object getBehavior() {
		return _behavior;
	}

	/**
	 * Host hook: the page id.
	 */
	public String getPageId() {
		return _pageElement.attr("id");
	}

	/**
	 * Host hook: every view of the page in document order, the root first.
	 */
	public ArrayList<XulView> getAllViews() {
		return walk(_layout);
	}

	/**
	 * Host hook: moves the focus to the view with that id if it can take it, then fires its click
	 * action as OK on the focused view does. False if there is no such view or it has no click action.
	 */
	public boolean clickView(String id) {
		XulView v = findItemById(id);
		if (v == null || !v.hasAction("click")) {
			return false;
		}
		if (isFocusable(v)) {
			setFocus(v);
		}
		fireAction(v, "click");
		return true;
	}

	public interface IXulRenderHandler {
		void invalidate(Rect rc);

		void uiRun(Runnable r);

		void uiRun(Runnable r, int delayMs);

		void onDoAction(XulView view, String action, String type, String command, Object userdata);

		IXulExternalView createExternalView(String cls, int x, int y, int w, int h, XulView view);

		String resolve(XulWorker.DownloadItem item, String path);

		InputStream getAssets(XulWorker.DownloadItem item, String path);

		InputStream getAppData(XulWorker.DownloadItem item, String path);

		InputStream getSdcardData(XulWorker.DownloadItem item, String path);

		void onRenderIsReady();

		void onRenderEvent(int eventId, int p1, int p2, Object data);
	}

	public interface XulCreator {
		XulArea createChildArea(XulArea parent, String type);

		XulItem createChildItem(XulArea parent, String type);

		void finish();
	}
}
