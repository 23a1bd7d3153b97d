/*
 * Hosts web pages in a WebView and bridges them to native code in both directions. Pages call
 * _execAndroidFunc on the object exposed under jsExposeName with a method name and a typed JSON
 * argument array. That call is matched by reflection to a public method of the bound jsExtObject,
 * and view-changing requests are posted through viewHandler to the abstract on* hooks a subclass
 * implements. Native code calls into the page through JSCallback objects, which load a javascript:
 * URL and block for up to a second until the page reports a result through _setCallbackResult,
 * matched by an index in the shared jsReturnValues map. Key events go to a page-registered key
 * callback before the WebView sees them, and detaching unbinds the bridge while reattaching
 * rebuilds it through init.
 */
package com.dalnorix.plugin.extweb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dalnorix.evs.App;
import com.dalnorix.evs.utils.DeviceInfo;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public abstract class ExtWebView extends WebView {
    private static final String TAG = ExtWebView.class.getSimpleName();
    /**
     * Results of pending native-to-page callbacks, keyed by call index. A key present with a null
     * value means the call is still waiting, and only keys already present accept a result. Where
     * both monitors are held, this map's monitor is always taken after the view's.
     */
    private final Map<Integer, String> jsReturnValues = new HashMap<Integer, String>();
    /**
     * Source of callback indexes; incrementAndGet makes the first call use 1 and keeps indexes
     * unique across threads.
     */
    private final AtomicInteger evalJsIndex = new AtomicInteger(0);
    /**
     * The object whose public methods pages may call; _extObjClass caches its class for the
     * reflective lookup.
     */
    private jsExtObject _extObj;
    /**
     * Stands between the page and jsExposeObjectImpl. Binding null makes its bridge methods return
     * null or do nothing, and isNull tells onAttachedToWindow whether init must run again.
     */
    jsExposeObjectWrapper _wrapper = new jsExposeObjectWrapper();
    private Class<?> _extObjClass;
    private Context mContext;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the view; jsExtObject uses it to move view work off the JavaScript bridge thread.
     */
    private Handler viewHandler = new Handler();
    /**
     * Name under which the bridge object is visible to page scripts, and the prefix of every
     * javascript: URL this class loads.
     */
    private String jsExposeName = "dalnorixExt";
    /**
     * Mirrors the focus state from onFocusChanged; keys reach the page callback only while it is
     * true.
     */
    private boolean _hasFocus = false;
    /**
     * Set by the page through setHandler("KeyEvent", ...); while it is null, every key goes
     * straight to the WebView.
     */
    private JSCallback _keyCallback;
    private JSCallback _msgCallback;
    private JSCallback _broadcastCallback;
    private Rect _rect = new Rect();
    /**
     * isChild, childWeb and parentWeb are plain state for subclasses; this class only stores and
     * returns them.
     */
    private boolean isChild;
    private ExtWebView childWeb;
    private ExtWebView parentWeb;

    public ExtWebView(Context context) {
        super(context);
        mContext = context;
        // init runs from the constructor, so overrides of createExtObject and onInit execute
        // before any subclass field initialisers or constructor body.
        init();
    }

    public ExtWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ExtWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        XulLog.d(TAG, "onDetachedFromWindow");
        try {
            // Replaces the bridge registration with an empty object under the same name so page
            // scripts stop reaching the wrapper; any exception is swallowed so the cleanup below
            // still runs.
            addJavascriptInterface(new Object(), jsExposeName);
        }catch (Exception e) {
        }
        // Pending callback results are dropped here, so a caller still waiting fails the
        // containsKey check on any late result and times out with an empty string.
        jsReturnValues.clear();
        // Unbinding makes isNull true, which is what triggers a full init on the next attach.
        _wrapper.bind(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        XulLog.d(TAG, "onAttachedToWindow");
        if (_wrapper == null || _wrapper.isNull()) {
            // Re-registers the wrapper, binds a fresh implementation and ext object, calls onInit
            // again and registers with the message center again.
            init();
        }
        super.onAttachedToWindow();
    }

    /**
     * Runs a method of the page-side object named jsExposeName. args is inserted verbatim, so it
     * must already be valid JavaScript; e.g. loadJS("show", "1, 'a'") loads
     * javascript:dalnorixExt.show(1, 'a').
     */
    public void loadJS(String methodName, String args) {

        String jsCallback = String.format("javascript:%s.%s(%s)", jsExposeName, methodName, args);

        loadUrl(jsCallback);
    }

    /**
     * Prepares the page for the bridge. The wrapper goes in under jsExposeName and gets a new
     * implementation, the object from createExtObject becomes the target of reflective calls, and
     * onInit then gives subclasses their hook.
     */
    private void init() {
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        addJavascriptInterface(_wrapper, jsExposeName);
        getSettings().setJavaScriptEnabled(true);

        setWebChromeClient(new WebChromeClient());

        _wrapper.bind(new jsExposeObjectImpl());

        bindExtObject(createExtObject());
        onInit();
        XulMessageCenter.getDefault().register(this);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // handleKey gets the first look; when the page callback eats a key, the WebView never sees
        // it.
        return handleKey(event) || super.dispatchKeyEvent(event);
    }

    private KeyEvent _lastEatEvent;
    /**
     * Turns key codes without a named mapping into the character they type on the built-in
     * keyboard.
     */
    static final KeyCharacterMap charMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);

    /**
     * Returns true when the event is consumed. Only down events are sent to the page; an up event
     * is consumed only when it matches the key code of the last eaten down, so a key press is
     * either handled wholly by the page or passed on wholly.
     */
    public boolean handleKey(KeyEvent event) {
        boolean ret = false;

        XulLog.d(TAG, "ExtWebView: handleKey--> action=" + event.getAction() +
                ", keyCode=" + event.getKeyCode());

        if(_keyCallback != null){
            XulLog.d(TAG, "handleKey:_keyCallback not null");
        }
        if(_hasFocus){
            XulLog.d(TAG, "handleKey:_hasFocus true");
        }

        // With no key callback or no focus, nothing is consumed.
        if (_keyCallback == null || !_hasFocus) {
            return ret;
        }


        // Up events are never forwarded. If the page ate DPAD_LEFT down, the matching up is
        // swallowed here; an up for any other key returns false, and in both cases _lastEatEvent
        // is reset.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (_lastEatEvent != null && _lastEatEvent.getKeyCode() == event.getKeyCode()) {
                ret = true;
                _lastEatEvent = null;
            }
            _lastEatEvent = null;
            return ret;
        }


        String act = null;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                act = "keyDown";
                break;
            case KeyEvent.ACTION_UP:
                act = "keyUp";
                break;
            default:
                return ret;
        }
        // Only alt and shift are reported, as a JSON array such as ["shift"] that reaches the page
        // as its text.
        JSONArray metaState = new JSONArray();

        if ((event.getMetaState() & KeyEvent.META_ALT_ON) != 0) {
            metaState.put("alt");
        }
        if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0) {
            metaState.put("shift");
        }

        String val = "";

        // Named keys map to fixed words; DEL with shift becomes DELETE and without it BACKSPACE.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                val = "ENTER";
                break;
            case KeyEvent.KEYCODE_BACK:
                val = "BACK";
                break;
            case KeyEvent.KEYCODE_MENU:
                val = "MENU";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                val = "UP";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                val = "DOWN";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                val = "LEFT";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                val = "RIGHT";
                break;
            case KeyEvent.KEYCODE_DEL:
                if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0) {
                    val = "DELETE";
                } else {
                    val = "BACKSPACE";
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                val = "MEDIA_PLAY_PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                val = "MEDIA_STOP";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                val = "MEDIA_NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                val = "MEDIA_PREVIOUS";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                val = "MEDIA_REWIND";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                val = "MEDIA_FAST_FORWARD";
                break;
            default:
                // Other keys use the built-in character map with the current meta state, e.g.
                // KEYCODE_A gives "a", and with shift gives "A". A result of 0 means no printable
                // character and leaves val empty.
                int c = charMap.get(event.getKeyCode(), event.getMetaState());
                if (c != 0) {
                    val = Character.valueOf((char) c).toString();
                }
                break;
        }
        XulLog.d(TAG, "ExtWebView: handleKey--> val=" + val);
        // Key dispatch happens on the UI thread, which JSCallback.run requires, and the call
        // blocks up to a second. Only the exact string "true" eats the key; a timeout yields ""
        // and lets the key through. For DPAD_LEFT the page gets keyDown, 21, LEFT and the meta
        // array text.
        if ("true".equals(_keyCallback.run(act, event.getKeyCode(), val, metaState.toString()))) {
            XulLog.d(TAG, "ExtWebView: handleKey--> _keyCallback.run return true");
            _lastEatEvent = event;
            ret = true;
        } else {
            _lastEatEvent = null;
            ret = false;
        }

        return ret;
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        _hasFocus = focused;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Keeps the bounds given by layout, in the parent's coordinates.
        _rect.left = l;
        _rect.right = r;
        _rect.top = t;
        _rect.bottom = b;
    }

    /**
     * Subclasses may return a subclass of jsExtObject to expose more methods; returning null makes
     * bindExtObject clear _extObjClass, and every page call then returns null.
     */
    protected jsExtObject createExtObject() {
        return new jsExtObject();
    }

    /**
     * Maps a flag name to its Intent constant, or -1 for empty or unknown names, which sendIntent
     * skips. "SINGLE_TOP" gives FLAG_ACTIVITY_SINGLE_TOP, while "single_top" gives -1 because
     * matching is case-sensitive.
     */
    private int convertString2Flag(final String flag) {
        int result = -1;
        if (!TextUtils.isEmpty(flag)) {
            if ("NEW_TASK".equals(flag)) {
                result = Intent.FLAG_ACTIVITY_NEW_TASK;
            } else if ("SINGLE_TOP".equals(flag)) {
                result = Intent.FLAG_ACTIVITY_SINGLE_TOP;
            } else if ("INCLUDE_STOPPED_PACKAGES".equals(flag)) {
                result = Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
            }
        }
        return result;
    }

    private void bindExtObject(jsExtObject extObject) {
        _extObj = extObject;
        if (_extObj != null) {
            _extObjClass = _extObj.getClass();
        } else {
            _extObjClass = null;
        }
    }

    /**
     * Blocks the calling thread until _setCallbackResult stores a non-null value for this index or
     * the timeout passes. wait releases the view's monitor so _setCallbackResult can enter and
     * call notifyAll. The loop rechecks the map after every wake-up and waits only for the time
     * left, e.g. a wake after 300 of 1000 ms waits at most 700 more.
     */
    private String _waitForJsReturnValue(int jsReturnIndex, int timeoutMillis) {
        synchronized (ExtWebView.this) {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            try {
                while (true) {
                    synchronized (jsReturnValues) {
                        String result = jsReturnValues.get(jsReturnIndex);
                        if (result != null) {
                            // Removing the entry on success frees the index.
                            jsReturnValues.remove(jsReturnIndex);
                            return result;
                        }
                    }
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    ExtWebView.this.wait(remaining);
                }
            } catch (Exception ignored) {
            }
            // On timeout or interruption the placeholder is removed, so a late result fails the
            // containsKey check and is dropped.
            synchronized (jsReturnValues) {
                jsReturnValues.remove(jsReturnIndex);
            }
        }
        Log.e(TAG, "Giving up; waited " + timeoutMillis / 1000
                + " seconds for return value " + jsReturnIndex);
        // An empty string means no answer arrived; callers cannot tell it apart from a page that
        // returned "".
        return "";
    }

    /**
     * Pushes a message to the page's Message handler if one is set. JSCallback.run throws
     * IllegalThreadStateException unless this is called on the UI thread.
     */
    public void sendMessage(String msg, JSONObject info) {
        if (_msgCallback != null) {
            _msgCallback.run(msg, info);
        }
    }

    /**
     * info reaches the page typed as a string instead of an object.
     */
    public void sendMessage(String msg, String info) {
        if (_msgCallback != null) {
            _msgCallback.run(msg, info);
        }
    }

    /**
     * Hook run at the end of every init, so on construction and again after each reattach that
     * rebuilt the bridge.
     */
    public void onInit() {
    }

    public void setAsChild() {
        isChild = true;
    }

    public ExtWebView getChildWeb() {
        return childWeb;
    }

    public void setChildWeb(ExtWebView childWeb) {
        this.childWeb = childWeb;
    }

    public ExtWebView getParentWeb() {
        return parentWeb;
    }

    public void setParentWeb(ExtWebView parentWeb) {
        this.parentWeb = parentWeb;
    }

    public boolean isChild() {
        return isChild;
    }

    /**
     * Receives every handler name except KeyEvent and Message, Broadcast included, together with
     * the page's callback.
     */
    public abstract void onSetHandler(String handlerName, JSCallback callback);
    /**
     * Receives messages the page sends through jsExtObject.sendMessage, on viewHandler's thread;
     * info is either a JSONObject or a String.
     */
    public abstract void onReceiveMessage(String msg, Object info);

    /**
     * The browser hooks below run on viewHandler's thread with the numbers the page passed, always
     * as doubles.
     */
    public abstract void onShowBrowser(double width, double height);
    public abstract void onResizeBrowser(double width, double height);
    public abstract void onMoveBrowser(double x, double y);
    public abstract void onMoveBrowser(double x, double y, double width, double height);
    public abstract void onCloseBrowser(String result);

    private void _internalOnReceiveMessage(String msg, Object info) {
        onReceiveMessage(msg, info);
    }

    /**
     * A handle to a page function. methodName is filled from a "callback" argument in
     * _execAndroidFunc, and run calls the function through the page-side _invokeCallback.
     */
    public static class JSCallback {
        String methodName;
        private ExtWebView extWebView;

        public JSCallback(ExtWebView webView) {
            extWebView = webView;
        }

        /**
         * Wraps each argument as a type and value pair. Boxed numbers become number, Boolean
         * becomes boolean, CharSequence or Character becomes string, and JSONObject becomes
         * object. Anything else, null and JSONArray included, is dropped, which shifts the
         * positions of later arguments.
         */
        public String run(Object... args) {
            if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
                throw new IllegalThreadStateException("JSCallback must invoked in UI Thread!!!");
            }
            ArrayList<Pair<String, Object>> argsList = new ArrayList<Pair<String, Object>>();
            for (Object arg : args) {
                if (arg instanceof Integer ||
                        arg instanceof Double ||
                        arg instanceof Long ||
                        arg instanceof Float ||
                        arg instanceof Short ||
                        arg instanceof Byte) {
                    argsList.add(Pair.<String, Object>create("number", arg));
                } else if (arg instanceof Boolean) {
                    argsList.add(Pair.<String, Object>create("boolean", arg));
                } else if (arg instanceof CharSequence || arg instanceof Character) {
                    argsList.add(Pair.<String, Object>create("string", arg));
                } else if (arg instanceof JSONObject) {
                    argsList.add(Pair.<String, Object>create("object", arg));
                }
            }

            // For example, run("hi", 2) yields
            // [{"type":"string","value":"hi"},{"type":"number","value":2}].
            String argsJson = buildJson(argsList.toArray((Pair<String, Object>[]) new Pair[argsList.size()]));
            Log.d(TAG, "invokeCallback argsJson= " + argsJson);
            return invokeJSCallback(methodName, argsJson);
        }

        /**
         * The placeholder goes into the map before the URL is loaded, so even an immediate result
         * passes the containsKey check in _setCallbackResult.
         */
        private String invokeJSCallback(String methodName, String args) {
            final int index = extWebView.evalJsIndex.incrementAndGet();
            synchronized (extWebView.jsReturnValues) {
                extWebView.jsReturnValues.put(index, null);
            }

            // methodName is placed inside double quotes as it is, so it must not contain one; args
            // goes in as raw JSON. Index 5 for "onKey" loads
            // javascript:dalnorixExt._invokeCallback("onKey", [...], 5).
            String jsCallback = String.format("javascript:%s._invokeCallback(\"%s\", %s, %d)",
                    extWebView.jsExposeName, methodName, args, index);
            Log.d(TAG, "jsCallback = " + jsCallback);

            extWebView.loadUrl(jsCallback);

            return extWebView._waitForJsReturnValue(index, 1000);
        }

        @SuppressWarnings("unchecked")
        private String buildJson(Pair<String, Object>... jsonArgs) {
            JSONStringer jsonStringer = new JSONStringer();
            try {
                jsonStringer.array();
                for (Pair<String, Object> arg : jsonArgs) {
                    jsonStringer.object()
                            .key("type").value(arg.first)
                            .key("value").value(arg.second)
                            .endObject();
                }
                jsonStringer.endArray();
            } catch (JSONException e) {
            }

            return jsonStringer.toString();
        }
    }

    //Android 给Js提供的接口,这里的public方法通过反射按名字调用,不能随便改名.
    protected class jsExtObject {
        /**
         * Shadows the outer TAG, so logging inside this class uses this name.
         */
        public static final String TAG = "JSExtObject";

        /**
         * Lets the page write to logcat at info level under its own tag.
         */
        public void log(String tag, String message) {
            Log.i(tag, message);
        }

        public String getVersion() {
            return AppVersion.getVersion();
        }

        /**
         * KeyEvent and Message only set their fields. Broadcast sets its field and is also passed
         * to onSetHandler, as is any other name. This runs on the bridge thread and is not posted.
         */
        public void setHandler(String handler, JSCallback callback) {
            XulLog.d(TAG, "setHandler: callback = " + callback);
            if ("KeyEvent".equals(handler)) {
                ExtWebView.this._keyCallback = callback;
            } else if ("Message".equals(handler)) {
                ExtWebView.this._msgCallback = callback;
            } else {
                if ("Broadcast".equals(handler)) {
                    ExtWebView.this._broadcastCallback = callback;
                }
                onSetHandler(handler, callback);
            }
        }

        /**
         * Called on the JavaScript bridge thread; posting hands the message to onReceiveMessage on
         * viewHandler's thread.
         */
        public void sendMessage(final String msg, final JSONObject extInfo) {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    _internalOnReceiveMessage(msg, extInfo);
                }
            });
        }

        /**
         * Matches a page call whose second argument is typed string rather than object.
         */
        public void sendMessage(final String msg, final String extInfo) {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    _internalOnReceiveMessage(msg, extInfo);
                }
            });
        }

        //关闭浏览器
        public void closeBrowser(final String data) {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCloseBrowser(data);
                }
            });
        }

        public void resizeBrowser(final double width, final double height) {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    onResizeBrowser(width,height);
                }
            });
        }

        public void moveBrowser(final double x, final double y) {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    onMoveBrowser(x,y);
                }
            });
        }

        public void moveBrowserEx(final double x, final double y, final double width, final double height) {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reaches the four-argument onMoveBrowser overload.
                    onMoveBrowser(x,y,width,height);
                }
            });
        }

        /**
         * Reads the view's visible area in global coordinates directly on the calling bridge
         * thread. A view visible from (100,50) with size 640x360 returns "100,50,640,360".
         */
        public String getBrowserPosition() {
            Rect outRect = new Rect();
            ExtWebView.this.getGlobalVisibleRect(outRect);
            return String.format("%d,%d,%d,%d", outRect.left, outRect.top, outRect.width(), outRect.height());
        }

        public void showBrowser(final double width, final double height) {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    onShowBrowser(width,height);
                }
            });
        }

        public String getScreenSize() {
            // Returns "width,height" taken from XulManager's page size.
            return XulManager.getPageWidth() + "," + XulManager.getPageHeight();
        }

        public void requestFocus() {
            XulLog.i(TAG, "webview requestFocus");
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Makes the view focusable first, because requestFocus fails on a view that is
                    // not focusable. Once focus arrives, onFocusChanged sets _hasFocus and key
                    // events start reaching the page.
                    setFocusable(true);
                    ExtWebView.this.requestFocus();
                }
            });
        }

        public void releaseFocus(final String direction) {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Losing focus makes onFocusChanged clear _hasFocus, which stops key
                    // forwarding.
                    clearFocus();
                }
            });
        }

        public boolean hasFocus() {
            // Reads the flag straight from the bridge thread without posting.
            return _hasFocus;
        }

        /**
         * Unknown keys return an empty string. app.name and app.package.name both give the package
         * name, and device.mac and device.id both give DeviceInfo.getDeviceId().
         */
        public String readSystemProp(final String key) {
            String result = "";
            if ("user.id".equals(key)) {
                result = EnvironmentsLoader.getEnvironmentAsString("@user_id");
            } else if ("user.name".equals(key)) {
                result = EnvironmentsLoader.getEnvironmentAsString("@user_name");
            } else if ("user.token".equals(key)) {
                result = EnvironmentsLoader.getEnvironmentAsString("@user_token");
            } else if ("app.name".equals(key)) {
                result = App.getAppContext().getPackageName();
            } else if ("app.version".equals(key)) {
                result = AppVersion.getVersion();
            } else if ("device.mac".equals(key)) {
                result = DeviceInfo.getDeviceId();
            } else if ("app.package.name".equals(key)) {
                result = App.getAppContext().getPackageName();
            } else if ("device.id".equals(key)) {
                result = DeviceInfo.getDeviceId();
            } else if ("language.code".equals(key)) {
                // Casts the application instance, so this throws ClassCastException unless the app
                // is a PluginApplication; through the bridge that exception is caught and the call
                // returns null.
                result = ((PluginApplication) App.getAppInstance()).getCurrentLang();
            }
            return result;
        }


        /**
         * Builds an Intent from para and dispatches it by mode: sendBroadcast, startActivity or
         * startService. Any other mode builds the intent and sends nothing. This runs on the
         * bridge thread, and para must not be null.
         */
        public void sendIntent(String mode, JSONObject para) {
            if(TextUtils.isEmpty(mode)){
                XulLog.w(TAG, "sendIntent mode is null!!!");
                return;
            }
            String packageName = para.optString("package");
            String action = para.optString("action");
            String data = para.optString("data");
            String mime = para.optString("mime");
            JSONObject extras = para.optJSONObject("extras");
            JSONArray flags = para.optJSONArray("flags");
            /////////////////////////////////////////////////////////
            //construct android intent
            final Intent intent = new Intent();
            /******************packageName需要结合class来使用***********************/
            if (!TextUtils.isEmpty(packageName)) {
                // "pkg/cls" names a component: "a.b/a.b.Main" sets package a.b and class a.b.Main.
                // Text with no slash, or with a slash at position 0, only restricts the package.
                int index = packageName.indexOf("/");
                if (index>0) {
                    String rp = packageName.substring(0,index);
                    String cln = packageName.substring(index+1,packageName.length());
                    intent.setClassName(rp, cln);
                } else {
                    intent.setPackage(packageName);
                }
            }
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }
            // data and mime go in together through setDataAndType because setData and setType each
            // clear what the other set.
            if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(mime)) {
                intent.setDataAndType(Uri.parse(data), mime);
            } else if (!TextUtils.isEmpty(data)) {
                intent.setData(Uri.parse(data));
            } else if (!TextUtils.isEmpty(mime)) {
                intent.setType(mime);
            }

            // Only scalar JSON values keep their type; nested arrays and objects go in as their
            // JSON text. Any other value, such as JSON null, is skipped.
            if (extras != null) {
                for (int i = 0; i < extras.length(); i++) {
                    String name = extras.names().optString(i);
                    Object obj = extras.opt(name);
                    if (obj instanceof Integer) {
                        intent.putExtra(name, (Integer) obj);
                    } else if (obj instanceof Long) {
                        intent.putExtra(name, (Long) obj);
                    } else if (obj instanceof String) {
                        intent.putExtra(name, (String) obj);
                    } else if (obj instanceof Double) {
                        intent.putExtra(name, (Double) obj);
                    } else if (obj instanceof Float) {
                        intent.putExtra(name, (Float) obj);
                    } else if (obj instanceof Boolean) {
                        intent.putExtra(name, (Boolean) obj);
                    } else if (obj instanceof JSONArray) {
                        intent.putExtra(name, ((JSONArray) obj).toString());
                    } else if (obj instanceof JSONObject) {
                        intent.putExtra(name, ((JSONObject) obj).toString());
                    }
                }
            }
            // Unknown flag names are skipped. When mContext is not an Activity, Android requires
            // NEW_TASK among these flags for startActivity to work.
            if (flags != null) {
                for (int i = 0; i < flags.length(); i++) {
                    String f = flags.optString(i);
                    int flag = convertString2Flag(f);
                    if (flag != -1) {
                        intent.addFlags(flag);
                    }
                }
            }
            XulLog.i(TAG, "sendIntent mode=" + mode);
            if ("sendBroadcast".equals(mode)) {
                mContext.sendBroadcast(intent);
            } else if ("startActivity".equals(mode)) {
                mContext.startActivity(intent);
            } else if ("startService".equals(mode)) {
                mContext.startService(intent);
            }
        }

        /**
         * Private helpers like this are out of reach of the bridge, because getMethod finds public
         * methods only.
         */
        private String getJsonStr(JSONObject jsonObject, String key) {
            String obj = jsonObject.optString(key);
            obj = StringUtils.formatNullString(obj);
            XulLog.d(TAG, "getJsonArgs, key=" + key + ", value=" + obj);
            return obj;
        }

        /**
         * Returns -1 when the key is absent or its value cannot be read as a number.
         */
        private int getJsonInt(JSONObject jsonObject, String key) {
            int obj = jsonObject.optInt(key, -1);
            XulLog.d(TAG, "getJsonInt, key=" + key + ", value=" + obj);
            return obj;
        }
        
        public String getServerTime() {
            // Formats the XulTime clock in XulTime's time zone as yyyy-MM-dd HH:mm:ss. A new
            // formatter on each call means concurrent bridge calls never share one.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            long millis = XulTime.currentTimeMillis();
            date.setTime(millis);
            format.setTimeZone(XulTime.getTimeZone());
            String dd =  format.format(date);
            return dd;
        }
    }

    private class jsExposeObjectImpl {
        /**
         * Decodes json, an array of type and value items, into parameter types and values, then
         * calls the public method of the ext object with that name and exactly those types.
         * Numbers become double and booleans primitive boolean, so exposed methods must declare
         * those types. Name "moveBrowser" with
         * [{"type":"number","value":10},{"type":"number","value":20}] calls moveBrowser(10.0,
         * 20.0).
         */
        public String _execAndroidFunc(String name, String json) {
            XulLog.d(TAG, "_execAndroidFunc--> name =" + name + ",json =" + json);

            String result = null;
            // With no ext object bound, every call returns null.
            if (_extObjClass == null) {
                return result;
            }
            try {
                ArrayList<Class<?>> paraTypes = new ArrayList<Class<?>>();
                ArrayList<Object> paraValues = new ArrayList<Object>();

                JSONArray jsonArgs = new JSONArray(json);
                for (int i = 0; i < jsonArgs.length(); i++) {
                    JSONObject jo_arg = jsonArgs.getJSONObject(i);
                    String type = jo_arg.getString("type");
                    // value is read as a string for every type; object values are read again below
                    // as a JSONObject.
                    String v = jo_arg.getString("value");
                    XulLog.i(TAG, "callback 0000:" + type + "::" + v);
                    if ("boolean".equalsIgnoreCase(type)) {
                        paraTypes.add(boolean.class);
                        paraValues.add(Boolean.parseBoolean(v));
                    } else if ("object".equalsIgnoreCase(type)){
                        paraTypes.add(JSONObject.class);
                        paraValues.add(jo_arg.getJSONObject("value"));
                    } else if ("number".equalsIgnoreCase(type)) {
                        //always cast number type to double
                        paraTypes.add(double.class);
                        paraValues.add(Double.parseDouble(v));
                    } else if ("string".equalsIgnoreCase(type)) {
                        paraTypes.add(String.class);
                        paraValues.add(v);
                    } else if ("callback".equalsIgnoreCase(type)) {
                        XulLog.i(TAG, "detect a callback type");
                        // A callback argument carries the page function's name, which becomes the
                        // methodName of a new JSCallback tied to this view.
                        JSCallback cb = new JSCallback(ExtWebView.this);
                        cb.methodName = v;
                        paraTypes.add(JSCallback.class);
                        paraValues.add(cb);
                    } else {
                        throw new IllegalArgumentException("error type : " + type);
                    }
                }
                Log.d(TAG, String.format("name=%s, type=%s, val=%s", name, paraTypes, paraValues));
                Method method = null;
                // getMethod throws NoSuchMethodException when the name or types match no public
                // method. That exception, an unknown type, malformed JSON and any exception from
                // the method itself all end in the catch with a null result.
                method = _extObjClass.getMethod(name, paraTypes.toArray(new Class<?>[paraTypes.size()]));
                Object aret = method.invoke(_extObj, paraValues.toArray());
                // String.valueOf turns a void method's null into the text "null", and booleans
                // into "true" or "false".
                result = String.valueOf(aret);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Called by the page with the result of an _invokeCallback. It takes the view's monitor
         * and then the map's, the same order as _waitForJsReturnValue, and stores the result only
         * for an index still waiting. It then wakes all waiters, so each one rechecks its own
         * index.
         */
        public void _setCallbackResult(int index, String result) {
            synchronized (ExtWebView.this) {
                Log.d(TAG, "_setCallbackResult " + index + " : " + result);
                synchronized (jsReturnValues) {
                    if (jsReturnValues.containsKey(index)) {
                        jsReturnValues.put(index, result);
                    }
                }
                ExtWebView.this.notifyAll();
            }
        }
    }
    
    /**
     * Logs the action of each intent it receives.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            XulLog.d(TAG, "intent action="+intent.getAction());
        }
    };

    /**
     * Static and holding only _impl, so the object registered with the WebView refers to this view
     * only while it is bound.
     */
    private static class jsExposeObjectWrapper {
        private jsExposeObjectImpl _impl;

        public void bind(jsExposeObjectImpl jsExposeObjectImpl) {
            _impl = jsExposeObjectImpl;
        }

        @android.webkit.JavascriptInterface
        public String _execAndroidFunc(String name, String json) {
            if (_impl == null) {
                return null;
            }
            return _impl._execAndroidFunc(name, json);
        }

        @android.webkit.JavascriptInterface
        public void _setCallbackResult(int index, String result) {
            if (_impl != null) {
                _impl._setCallbackResult(index, result);
            }
        }

        @android.webkit.JavascriptInterface
        public boolean isNull() {
            return _impl == null;
        }
    }
}
