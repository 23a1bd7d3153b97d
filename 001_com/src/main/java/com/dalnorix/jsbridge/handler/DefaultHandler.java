/*
 * Registers two built-in handlers on a view: openBrowser loads the given data as a URL in that
 * same view, and closeBrowser goes back one history entry if there is one.
 */
package com.dalnorix.jsbridge.handler;

import com.dalnorix.jsbridge.StcWebView;

public class DefaultHandler {

    private static final String OPENBROWSER = "openBrowser";
    private static final String CLOSEBROWSER = "closeBrowser";

    public DefaultHandler(final StcWebView webView) {
        webView.jsCallNative(OPENBROWSER, new BridgeHandler() {
            @Override
            public String handler(final String data, String callbackId) {
                // Handlers run on the JavaScript-interface thread, so WebView calls are posted to
                // the UI thread. The handler returns an empty string at once, before the load
                // happens.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(data);
                    }
                });
                return "";
            }
        }).jsCallNative(CLOSEBROWSER, new BridgeHandler() {
            @Override
            public String handler(String data, String callbackId) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                });
                return "";
            }
        });
    }
}
