/*
 * Shows HTML content from a JSON launch parameter in a centered WebView that sits over a blurred
 * snapshot of the parent behavior's window, and runs onFinished at the given end time. The static
 * register call installs a factory so the UI framework can build the behavior. onGetParentBehavior
 * stores the parent before initRenderContextView stacks the render view, the blur view and the
 * WebView in one FrameLayout. appOnStartUp, or a later onNewData call, loads the content and
 * schedules endRunnable on the main looper, and onPageFinished hides the loading indicator through
 * mHandler. The Broadcast JavaScript handler registers a receiver that xulOnStop unregisters, and
 * stop or a page close cancels the pending end.
 */
package com.dalnorix.plugin.extweb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalnorix.evs.App;
import com.dalnorix.evs.schedulingcontrol.base.ControlFacade;
import com.dalnorix.evs.schedulingcontrol.base.PpBaseBehavior;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtWebBehavior extends PpBaseBehavior {

    public static final String NAME = "com.dalnorix.plugin.extweb.ExtWebBehavior";

    public static final String PAGE_ID = "page_ext_web_page";
    public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/extweb/xul_web_page.xml";
    public static final String TAG = "ExtWebBehavior";
    /**
     * At most one receiver is held, because a new Broadcast handler unregisters the old one before
     * replacing it. It stays null until the page sets that handler.
     */
    private BroadcastReceiver remoteDataReceiver = null;

    /**
     * Created in initRenderContextView; onNewData and the WebViewClient use it, so they need the
     * view to have been built first.
     */
    private ExtWebView mWeb;

    public ExtWebBehavior(XulPresenter presenter, BasePlugin plugin, ControlFacade facade) {
        super(presenter, plugin, facade);
    }

    /**
     * Every behavior the factory creates shares the plugin and facade passed in here.
     */
    public static void register(final BasePlugin plugin, final ControlFacade facade) {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new ExtWebBehavior(presenter, plugin, facade);
            }

            @Override
            public Class getBehaviorClass() {
                return ExtWebBehavior.class;
            }
        });
    }

    private static final int MESSAGE_DISMISS_DIALOG = 1000;
    /**
     * Parent behavior whose activity window is snapshotted for the blurred backdrop. It is set by
     * onGetParentBehavior and read only in initRenderContextView.
     */
    private XulUiBehavior bkgBehavior;
    private FrameLayout _viewRoot;

    @Override
    public View initRenderContextView(View renderContextView) {
        _viewRoot = new FrameLayout(_presenter.xulGetContext());
        // -1, -1 match the parent in both dimensions, so the XUL render view fills the root; views
        // added later draw above it.
        _viewRoot.addView(renderContextView, -1, -1);
        // With no parent behavior the backdrop is skipped. Otherwise the blur view is added before
        // the WebView, so the stacking order is render view, blurred backdrop, then WebView on
        // top.
        if (bkgBehavior != null) {
            _doBlurBkg((Activity) bkgBehavior.getContext());
        }
        createWebView(_viewRoot);
        return _viewRoot;
    }

    private void createWebView(FrameLayout mLayout) {
        /* webView */
        mWeb = new ExtWebView(_presenter.xulGetContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // The behavior's key hook runs first for every event, then the view's own
                // handleKey, and the event counts as consumed if either returns true. Because
                // ExtWebBehavior.handleKey returns false, only the view's result matters.
                boolean me = ExtWebBehavior.this.handleKey(event.getKeyCode(), event);
                return super.handleKey(event) || me;
            }

            @Override
            public void onSetHandler(String name, final JSCallback callback) {
                // Only the handler named Broadcast is supported; other names are ignored.
                if ("Broadcast".equals(name)) {
                    // Unregistering the old receiver first keeps a repeated call from leaving two
                    // receivers delivering to two callbacks. The catch covers a receiver that is
                    // no longer registered, for example after xulOnStop.
                    if (remoteDataReceiver != null) {
                        try {
                            _presenter.xulGetContext().unregisterReceiver(remoteDataReceiver);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    remoteDataReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (callback != null) {
                                // The intent's from and key extras go to the JavaScript callback
                                // in that order, and missing extras arrive as null.
                                String value = intent.getStringExtra("key");
                                String from = intent.getStringExtra("from");
                                callback.run(from, value);
                            }
                        }
                    };
                    try {
                        IntentFilter remoteDataReceiverFilter = new IntentFilter(
                                "com.dalnorix.remoteDataCallback");
                        // Only senders holding the signature permission reach the page's callback.
                        _presenter.xulGetContext().registerReceiver(remoteDataReceiver,
                                remoteDataReceiverFilter, "com.dalnorix.permission.REMOTE_DATA_CALLBACK", null);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReceiveMessage(String type, Object data) {
                XulLog.d(TAG, type + ":" + data.toString());
                // Messages are relayed between a parent and a child web view. A parent message
                // from a child reaches the parent labeled child, and a child message from the
                // parent reaches the child labeled parent. Data that is neither a String nor a
                // JSONObject is dropped, as is any message with no peer.
                if (type.equals("onLogin") || type.equals("onLogout")
                        || type.equals("onPurchases")) {
                    // 登录相关消息不处理
                } else if (type.equals("parent")) {
                    // 转发消息到parent
                    if (isChild() && getParentWeb() != null) {
                        if (data instanceof String) {
                            getParentWeb().sendMessage("child", (String) data);
                        } else if (data instanceof JSONObject) {
                            getParentWeb().sendMessage("child", (JSONObject) data);
                        }
                    }
                } else if (type.equals("child")) {
                    // 转发消息到child
                    if (!isChild() && getChildWeb() != null) {
                        if (data instanceof String) {
                            getChildWeb().sendMessage("parent", (String) data);
                        } else if (data instanceof JSONObject) {
                            getChildWeb().sendMessage("parent", (JSONObject) data);
                        }
                    }
                }
            }

            @Override
            public void onCloseBrowser(String reason) {
                XulLog.i(TAG, "close web reason :" + reason);
                // Cancelling the scheduled end first keeps endRunnable from calling onFinished
                // after the page has already finished.
                App.getAppInstance().removeMainLooperCallBack(endRunnable);
                finish();
            }

            @Override
            public void onShowBrowser(double width, double height) {

            }

            @Override
            public void onResizeBrowser(double width, double height) {
                // The WebView keeps the fixed size set in createWebView, so resize and move
                // requests are only logged.
                XulLog.i(TAG, "full web activity cannot resize");
            }

            @Override
            public void onMoveBrowser(double left, double top) {
                XulLog.i(TAG, "full web activity cannot move");
            }

            @Override
            public void onMoveBrowser(double left, double top, double width, double height) {
                XulLog.i(TAG, "full web activity cannot move");
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
            }
        };
        // The view is made focusable here but takes focus only in onPageFinished, once content has
        // loaded.
        mWeb.clearFocus();
        mWeb.setFocusable(true);
        WebSettings wSet = mWeb.getSettings();
        wSet.setCacheMode(0);
        // mClient refuses certificate errors, consumes the two custom-scheme URLs and hides the
        // loading indicator after each page finishes.
        mWeb.setWebViewClient(mClient);
        wSet.setJavaScriptEnabled(true);
        // Mixed-content settings exist only from API 21, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= 21) {
            wSet.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        wSet.setDefaultTextEncodingName("UTF-8");// 设置字符编码
        wSet.setJavaScriptCanOpenWindowsAutomatically(true);

        int width = XulManager.getPageWidth();
        int height = XulManager.getPageHeight();

        // The WebView takes 80% of the page size and is centered. A 1280x720 page gives a 1024x576
        // view, with margins of 128 and 72 pixels on each side.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (width * 0.8f), (int) (height * 0.8f));
        layoutParams.gravity = Gravity.CENTER;
        mWeb.setBackgroundColor(0xFFFFFFFF);

        mLayout.addView(mWeb, layoutParams);
    }

    /**
     * Behavior-level key hook that runs before the WebView's own key handling. Returning false
     * leaves every key to the view.
     */
    private boolean handleKey(int keyCode, KeyEvent mEvent) {
        return false;
    }

    @Override
    public void xulOnStop() {
        super.xulOnStop();
        // This unregisters the receiver that the Broadcast handler registered. Failures, such as a
        // receiver that is already unregistered, are printed and ignored.
        try {
            if (remoteDataReceiver != null) {
                _presenter.xulGetContext().unregisterReceiver(remoteDataReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void appOnStartUp(boolean isFirstRun) {
        // Startup needs a launch parameter and a live presenter. If either is missing, nothing is
        // shown, not even the loading indicator.
        LaunchParam launchParam = getLaunchParam();
        if (launchParam == null) {
            return;
        }
        if (_presenter == null) {
            return;
        }
        if (!_presenter.xulIsAlive()) {
            return;
        }
        // The loading indicator stays up until onPageFinished posts its dismiss message. If
        // onNewData rejects the parameters, it is hidden at once instead.
        showLoading();
        if (!onNewData(launchParam.params)) {
            dismissLoading();
        }
    }

    /**
     * new Handler() with no looper binds to the looper of the thread that constructs this
     * behavior, so dismissLoading runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            XulLog.d(TAG, "handleMessage:" + msg.what);
            if (msg.what == MESSAGE_DISMISS_DIALOG) {
                dismissLoading();
                if (mWeb != null) {
                    // Asks for a redraw of the WebView once the loading indicator is gone.
                    mWeb.postInvalidate();
                }
            }
        }
    };

    private WebViewClient mClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {// 证书错误时拒绝加载
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {// 页面加载成功
            XulLog.i(TAG, "onPageFinished 加载了url" + url);
            // Hiding the loading indicator waits 1000 ms after the page reports finished, via
            // MESSAGE_DISMISS_DIALOG on mHandler.
            mHandler.sendEmptyMessageDelayed(MESSAGE_DISMISS_DIALOG, 1000);
            mWeb.requestFocus();
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            XulLog.i(TAG, "onLoadResource 加载了url" + url);
        }

        // Returns the value of the key=value pair that starts at the first occurrence of menu, or
        // an empty string when menu is absent. For data a=1&menu=abc&x=2 and menu "menu", the text
        // from menu onward is menu=abc&x=2. Its first &-part is menu=abc, and the part after = is
        // abc.
        public String subData(String data, String menu) {
            String str = "";
            if (data.contains(menu)) {
                String str1 = data.substring(data.indexOf(menu));
                if (str1.contains("&")) {
                    String[] str2 = str1.split("&");
                    str = str2[0].split("=")[1];
                } else {
                    str = str1.split("=")[1];
                }
            }
            return str;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String overload) {
            XulLog.i(TAG, "shouldOverrideUrlLoading overload=" + overload);
            // The two custom-scheme URLs are only logged and then reported as handled, so the
            // WebView never navigates to them. Every other URL returns false and loads normally.
            if (overload.startsWith("mangofunc://product_content?")) {
                XulLog.i(TAG, "shouldOverrideUrlLoading startVipListActivity!!");
            } else if (overload.startsWith("mangofunc://open_video?")) {
                XulLog.i(TAG, "shouldOverrideUrlLoading getVideoInfoById!!");
            } else {
                return false;
            }
            // 告诉WebView我们已经处理了该URL,不需要WebView自己来处理了
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            XulLog.e(TAG, "onReceivedError!");
        }
    };

    /**
     * Parses params as JSON with content and end_time keys; optString turns missing keys into
     * empty strings. The end is scheduled before loading. False is returned only when params is
     * not valid JSON, and appOnStartUp uses that to hide the loading indicator. For example,
     * content "50% #1" is loaded as "50%25 %231".
     */
    public boolean onNewData(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String content = jsonObject.optString("content");
            String endTime = jsonObject.optString("end_time");
            scheduleEndCurrentData(XulUtils.tryParseLong(endTime));
            // '%' and '#' are URL syntax in the data URL that loadData builds, so they go escaped
            mWeb.loadData(content.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8",
                    null);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {
        // Same teardown as a close started by the page: the pending end is cancelled before
        // finish.
        App.getAppInstance().removeMainLooperCallBack(endRunnable);
        finish();
    }

    /**
     * Posted by scheduleEndCurrentData on the main looper, and removed in stop, on browser close
     * and before each reschedule.
     */
    private Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            onFinished();
        }
    };

    /**
     * Only one end is pending at a time, because any earlier post is removed first. With now at
     * 1,000,000 ms and an end of 1,030,000 ms, the runnable fires 30,000 ms later. An end equal to
     * now posts with zero delay, and an end in the past leaves nothing scheduled.
     */
    private void scheduleEndCurrentData(long endTimeL) {
        long ct = XulTime.currentTimeMillis();
        App.getAppInstance().removeMainLooperCallBack(endRunnable);
        if (endTimeL < ct) {
            XulLog.e(TAG, "The end time is illegal");
            return;
        }
        App.getAppInstance().postDelayToMainLooper(endRunnable, endTimeL - ct);
    }

    @Override
    public void onGetParentBehavior(XulUiBehavior parentBehavior) {
        super.onGetParentBehavior(parentBehavior);
        this.bkgBehavior = parentBehavior;
    }

    /**
     * Snapshots the activity's decor view at one eighth of its size, blurs the pixels and shows
     * them as a full-size background view. A 1920x1080 window gives a 240x135 bitmap, and the
     * canvas scale of 1/8 makes the full-size draw land inside it.
     */
    private void _doBlurBkg(Activity activity) {
        if (activity == null) {
            return;
        }
        int widthScale = 8;
        View decorView = activity.getWindow().getDecorView();
        XulUtils.ticketMarker marker = new XulUtils.ticketMarker("blur ", false);
        marker.mark();

        int width = decorView.getWidth();
        int height = decorView.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width / widthScale, height / widthScale, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        canvas.scale(1.0f / widthScale, 1.0f / widthScale);
        final int saveCount = canvas.save();
        decorView.draw(canvas);
        canvas.restoreToCount(saveCount);

        // Detaching the bitmap ends drawing into it before its pixels are copied out.
        canvas.setBitmap(null);

        // A direct buffer sized to the bitmap's byte count holds the pixels, and the blur works on
        // it in place using the scaled width and height.
        ByteBuffer buf = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buf);
        marker.mark("init");
        XulUtils.doBlurOnBuffer(buf, width / widthScale, height / widthScale, 2);
        marker.mark("blur");
        // copyPixelsToBuffer moved the buffer position to the end; rewinding lets
        // copyPixelsFromBuffer read from the start.
        buf.rewind();
        bitmap.copyPixelsFromBuffer(buf);
        marker.mark("cpyPXBack");

        XulLog.d(TAG, marker.toString());

        // The blur view is added after the render view, so it covers it, and before the WebView is
        // created, so the WebView stays above it.
        View _xulBlurView = new View(activity);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        _viewRoot.addView(_xulBlurView, params);
        _xulBlurView.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }
}
