/*
 * Extends WebView with a bridge between page JavaScript and native handlers. Each constructor
 * calls initConfig, which sets page options, installs both clients, exposes a JSCallBack bound to
 * this view's own HandlerManager and registers the default handlers. Scripts reach handlers added
 * with jsCallNative through that object. Native code replies by loading a javascript: URL that
 * calls _invokeCallback on the same global object.
 */
package com.dalnorix.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalnorix.jsbridge.handler.BridgeHandler;
import com.dalnorix.jsbridge.handler.DefaultHandler;
import com.dalnorix.jsbridge.handler.HandlerManager;
import com.dalnorix.jsbridge.handler.JSCallBack;
import com.dalnorix.jsbridge.setting.StcWebChromeClient;
import com.dalnorix.jsbridge.setting.StcWebViewClient;
import com.dalnorix.jsbridge.setting.WebViewEventAdapter;

public class StcWebView extends WebView {

    public static final String TAG = StcWebView.class.getSimpleName();
    private StcWebViewClient mStcWebViewClient = null;
    private StcWebChromeClient mWebChromeClient = null;
    /**
     * Set once super() returns and before initConfig runs, so it exists when the interface is
     * added.
     */
    private final HandlerManager mHandlerManager = new HandlerManager();

    public StcWebView(Context context) {
        super(context);
        initConfig();
    }

    public StcWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initConfig();
    }

    public StcWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initConfig();
    }

    private void initConfig() {
        getSettings().setJavaScriptEnabled(true);
        //扩大比例的缩放
        getSettings().setUseWideViewPort(true);
        //自适应屏幕
        getSettings().setLoadWithOverviewMode(true);

        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setDefaultTextEncodingName("UTF-8");
        //允许使用geolocation
        getSettings().setGeolocationEnabled(true);
        //允许使用DOM存储
        getSettings().setDomStorageEnabled(true);
        //允许file协议
        getSettings().setAllowFileAccess(true);

        mStcWebViewClient = new StcWebViewClient();
        setWebViewClient(mStcWebViewClient);
        mWebChromeClient = new StcWebChromeClient(getContext());
        setWebChromeClient(mWebChromeClient);

        // Exposed to scripts under JS_INTERFACE_NAME. The DefaultHandler constructor registers its
        // handlers on this view, so the new instance does not need to be kept.
        addJavascriptInterface(new JSCallBack(mHandlerManager), JSCallBack.JS_INTERFACE_NAME);
        new DefaultHandler(this);
    }

    /**
     * Both clients exist once construction finishes. Returns this so calls can be chained.
     */
    public StcWebView setEventAdapter(WebViewEventAdapter eventAdapter) {
        mStcWebViewClient.setEventAdapter(eventAdapter);
        mWebChromeClient.setEventAdapter(eventAdapter);
        return this;
    }

    /**
     * 不带handler的调用js方法
     */
    public void nativeCallJs(final String callbackId, final String data) {
        // Posted so that loadUrl runs on the view's UI thread, even when called from the
        // JavaScript-interface thread or another background thread.
        post(new Runnable() {
            @Override
            public void run() {
                String url = "javascript:dalnorixExt._invokeCallback('" + toJsStringContent(callbackId) + "','" + toJsStringContent(data) + "')";
                Log.d(TAG, "url = " + url);
                loadUrl(url);
            }
        });
    }

    public void nativeCallJs(final String callbackId, final String data, final String handlerName) {
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:dalnorixExt._invokeCallback('" + toJsStringContent(callbackId) + "','" + toJsStringContent(data) + "','" + toJsStringContent(handlerName) + "')");
            }
        });
    }

    private static String toJsStringContent(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '_' || c == '-' || c == '.' || c == ',' || c == ':') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * A later call with the same name replaces the earlier handler, including the default
     * openBrowser and closeBrowser ones.
     */
    public StcWebView jsCallNative(String handlerName, BridgeHandler bridgeHandler) {
        mHandlerManager.addHanlder(handlerName, bridgeHandler);
        return this;
    }

    /**
     * Clears the page and history, detaches the view from its ViewGroup parent, then destroys it,
     * after which the view cannot be used.
     */
    public void release() {
        if (this != null) {
            loadUrl(null);
            clearHistory();

            removeAllViews();
            ((ViewGroup) getParent()).removeView(this);
            destroy();
        }
    }

    /**
     * The host activity must forward its results here for them to reach the chrome client.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mWebChromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
