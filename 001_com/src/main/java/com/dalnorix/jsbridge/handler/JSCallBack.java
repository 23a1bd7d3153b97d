/*
 * Receives calls from page JavaScript and decodes them with MessageUtils. It then looks up the
 * handler by the decoded name in its HandlerManager and returns that handler's result to the
 * script synchronously.
 */
package com.dalnorix.jsbridge.handler;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalnorix.jsbridge.StcWebView;
import com.dalnorix.jsbridge.data.BridgeMessage;
import com.dalnorix.jsbridge.data.MessageUtils;

public class JSCallBack {
    public static final String JS_INTERFACE_NAME = "dalnorixExt";
    private final HandlerManager handlerManager;

    public JSCallBack(HandlerManager handlerManager) {
        this.handlerManager = handlerManager;
    }

    /**
     * Only annotated methods are visible to scripts. The WebView calls this on a background
     * thread, not the UI thread.
     */
    @JavascriptInterface
    public String _execFunc(String handlerName, String data) {
        return dispatchHandle(handlerName, data);
    }

    private String dispatchHandle(String handlerName, String message) {
        Log.d(StcWebView.TAG, "web send: " + handlerName + "  " + message);

        BridgeMessage bridgeMessage = MessageUtils.dealMessage(handlerName, message);

        Log.d(StcWebView.TAG, "native get: " + bridgeMessage.toString());
        BridgeHandler bridgeHandler = handlerManager.getHanlder(bridgeMessage.name);
        // An unknown name yields an empty string. A handler's null result is returned as is.
        String returnStr = "";
        if (bridgeHandler != null) {
            returnStr = bridgeHandler.handler(bridgeMessage.data, bridgeMessage.callbackId);
        }
        Log.d(StcWebView.TAG, "native return: " + ((returnStr != null) ? returnStr : "null"));
        return returnStr;
    }
}
