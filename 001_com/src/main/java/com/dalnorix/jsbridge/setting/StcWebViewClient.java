/*
 * Each callback first does WebViewClient's default handling and then passes the event on; the
 * resource error is flattened to its code, its description and the requested URL.
 */
package com.dalnorix.jsbridge.setting;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports page start, finish and load errors to the event adapter, when one is set.
 */
public class StcWebViewClient extends WebViewClient {
    private WebViewEventAdapter mEventAdapter;

    public void setEventAdapter(WebViewEventAdapter eventAdapter) {
        mEventAdapter = eventAdapter;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mEventAdapter != null) {
            mEventAdapter.onPageStarted(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mEventAdapter != null) {
            mEventAdapter.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (mEventAdapter != null) {
            // This form of onReceivedError also fires for failing subresources such as images or
            // scripts, not only for the page itself; String.valueOf turns a missing description
            // into "null".
            mEventAdapter.onReceivedError(view, error.getErrorCode(),
                    String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }
}
