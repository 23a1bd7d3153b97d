package com.dalnorix.jsbridge.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Reports load progress to the event adapter and opens the system file chooser for
 * &lt;input type="file"&gt;. The chosen files come back through onActivityResult, which the hosting
 * activity forwards via StcWebView.onActivityResult.
 */
public class StcWebChromeClient extends WebChromeClient {
    public static final int REQUEST_FILE_CHOOSER = 1;

    private final Context mContext;
    private WebViewEventAdapter mEventAdapter;
    private ValueCallback<Uri[]> mFilePathCallback;

    public StcWebChromeClient(Context context) {
        mContext = context;
    }

    public void setEventAdapter(WebViewEventAdapter eventAdapter) {
        mEventAdapter = eventAdapter;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (mEventAdapter != null) {
            mEventAdapter.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Only an activity can start the chooser. Returning false lets the WebView cancel the request.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (!(mContext instanceof Activity)) {
            return false;
        }
        try {
            ((Activity) mContext).startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        mFilePathCallback = filePathCallback;
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE_CHOOSER && mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
            mFilePathCallback = null;
        }
    }
}
