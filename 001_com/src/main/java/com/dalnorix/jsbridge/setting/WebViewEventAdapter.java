package com.dalnorix.jsbridge.setting;

import android.webkit.WebView;

/**
 * Receives the page events of a StcWebView. Every method does nothing; override the ones needed.
 */
public class WebViewEventAdapter {

    public void onPageStarted(WebView view, String url) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public void onProgressChanged(WebView view, int newProgress) {
    }
}
