/*
 * Shows scheduled plain text as a full-screen overlay window that scrolls it as a marquee, then
 * ends itself at a given time. onStart stores the data node and arms an end timer, loads the XUL
 * layout, builds a render context bound to a custom FrameLayout, and adds that layout to the
 * WindowManager. When the render context reports ready, setData copies the node's content and
 * alignment into the page. changeData refreshes the visible page in place, and stop cancels the
 * timer, stops scrolling and removes the overlay.
 */
package com.dalnorix.plugin.plaintext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dalnorix.evs.App;
import com.dalnorix.evs.schedulingcontrol.base.Controllable;
import com.dalnorix.evs.widget.XulExt_ExternalMarqueeTextView;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.InputStream;

public class PlainTextFacade extends Controllable {

    /**
     * The layout file and page id are used together in onStart, so the page id must exist in this
     * file.
     */
    public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/plaintext/xul_plaintext.xml";
    public static final String PAGE_ID = "plain_text";

    /**
     * Holds the latest data node; setData reads its "content" and "align" attributes from here.
     */
    private XulDataNode intentData;

    protected XulRenderContext mXulRenderContext = null;
    private FrameLayout mXulFrameLayout = null;

    public PlainTextFacade(String type) {
        super(type);
    }

    /**
     * processIntent runs first so intentData is set before the render context can call setData,
     * and layouts are loaded before initXul asks for the page id.
     */
    protected void onStart(XulDataNode xulDataNode) {
        processIntent(xulDataNode);
        XulApplication.getAppInstance().xulLoadLayouts(XUL_LAYOUT_FILE);
        initXul(PAGE_ID);

        // Full-screen, non-focusable and transparent, so only the drawn text covers the screen
        // beneath.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );

        WindowManager mWindowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mXulFrameLayout, layoutParams);
    }

    /**
     * 处理调度填充的数据
     */
    private void processIntent(XulDataNode xulDataNode) {
        intentData = xulDataNode;
        long endTime = XulUtils.tryParseLong(intentData.getAttributeValue("end_time"));
        // end_time is compared with XulTime.currentTimeMillis, so it is an absolute millisecond
        // timestamp on that clock.
        scheduleEndCurrentData(endTime);
    }

    /**
     * 初始化XUL
     */
    private void initXul(String xmlPageId) {
        // Routes the layout's drawing through the XUL render context, so XUL items and external
        // child views share one canvas pass.
        mXulFrameLayout = new FrameLayout(App.getAppContext()) {
            Rect mUpdateRc;

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Allocated once and reused on each draw to avoid per-frame allocation.
                if (mUpdateRc == null) {
                    mUpdateRc = new Rect();
                }
                getDrawingRect(mUpdateRc);
                // Before layout the drawing rect can be empty, so the full XUL page size is used
                // instead.
                if (mUpdateRc.isEmpty()) {
                    mUpdateRc.set(0, 0, XulManager.getPageWidth(), XulManager.getPageHeight());
                }
                // Children are drawn between beginDraw and endDraw only when a context exists and
                // accepts the frame; after stop clears the context, plain drawing is used.
                if (mXulRenderContext != null && mXulRenderContext.beginDraw(canvas, mUpdateRc)) {
                    super.dispatchDraw(canvas);
                    mXulRenderContext.endDraw();
                } else {
                    super.dispatchDraw(canvas);
                }
            }
        };
        mXulRenderContext = XulManager.createXulRender(xmlPageId, new XulRenderContext.IXulRenderHandler() {
            // Created on the thread that calls initXul, so both uiRun variants post work to that
            // thread's looper.
            Handler mHandler = new Handler();
            @Override
            public String resolve(XulWorker.DownloadItem itemType, String resId) {
                return null;
            }

            @Override
            public void uiRun(Runnable runnable) {
                mHandler.post(runnable);
            }

            @Override
            public void uiRun(Runnable runnable, int i) {
                mHandler.postDelayed(runnable, i);
            }

            @Override
            public void onDoAction(XulView xulView, String s, String s1, String s2, Object o) {

            }

            @Override
            public void onRenderEvent(int i, int i1, int i2, Object o) {

            }

            @Override
            public InputStream getAssets(XulWorker.DownloadItem item, String path) {
                return null;
            }

            @Override
            public InputStream getAppData(XulWorker.DownloadItem item, String path) {
                return null;
            }

            @Override
            public InputStream getSdcardData(XulWorker.DownloadItem itemType, String resId) {
                return null;
            }

            @Override
            public IXulExternalView createExternalView(String externalId, int x, int y, int width, int height, XulView owner) {
                XulExt_ExternalMarqueeTextView view = null;
                // Only this external id produces a view, sized to the item's width and height
                // inside the overlay; any other id returns null.
                if ("Android.MarqueeTextView".equals(externalId)) {
                    view = new XulExt_ExternalMarqueeTextView(App.getAppContext(), owner);
                    mXulFrameLayout.addView(view, width, height);
                }
                return view;
            }

            @Override
            public void invalidate(Rect rect) {
                // The whole layout is invalidated, whatever rect is passed.
                mXulFrameLayout.invalidate();
            }

            @Override
            public void onRenderIsReady() {
                // Items can only be found once rendering is ready, so filling data waits for this
                // callback.
                setData();
            }
        });
    }

    /**
     * Scrolling is stopped before the text changes and restarted after resetRender, so the marquee
     * measures the new text. push_label's external view is cast to the marquee view.
     */
    private void setData() {
        XulView pushLabel = mXulRenderContext.findItemById("push_label");
        XulView pushArea = mXulRenderContext.findItemById("push_area");

        XulExt_ExternalMarqueeTextView view = (XulExt_ExternalMarqueeTextView) pushLabel.getExternalView();
        view.stopScroll();
        pushLabel.setAttr("text", intentData.getAttributeValue("content"));
        pushLabel.resetRender();
        view.startScroll();

        pushArea.setAttr("align", intentData.getAttributeValue("align"));
        pushArea.resetRender();
    }

    /**
     * A single instance is kept so removeMainLooperCallBack can cancel it.
     */
    private Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            onFinished();
        }
    };

    private void scheduleEndCurrentData(long endTime) {
        long now = XulTime.currentTimeMillis();
        // Any earlier end is cancelled first, so at most one stays pending. For example, now 1000
        // and endTime 6000 post with a 5000 ms delay. An endTime before now only logs, leaving
        // nothing scheduled.
        App.getAppInstance().removeMainLooperCallBack(endRunnable);
        if (endTime < now) {
            XulLog.e("Controllable", "The end time is illegal");
            return;
        }

        App.getAppInstance().postDelayToMainLooper(endRunnable, endTime - now);
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void stop() {
        // Cancelling the timer first keeps onFinished from running after teardown.
        App.getAppInstance().removeMainLooperCallBack(endRunnable);
        if (mXulRenderContext != null) {
            XulView pushLabel = mXulRenderContext.findItemById("push_label");
            XulExt_ExternalMarqueeTextView view = (XulExt_ExternalMarqueeTextView) pushLabel.getExternalView();
            view.stopScroll();
            mXulRenderContext = null;
        }
        if (mXulFrameLayout != null) {
            WindowManager mWindowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.removeView(mXulFrameLayout);
        }
        super.stop();
    }

    @Override
    public boolean changeData(XulDataNode xulDataNode) {
        boolean handled = true;
        // 将新的数据设置进当前屏，更新视图
        if (mXulRenderContext != null) {
            onFinished();
            processIntent(xulDataNode);
            setData();
        } else {
            handled = super.changeData(xulDataNode);
        }
        return handled;
    }
}
