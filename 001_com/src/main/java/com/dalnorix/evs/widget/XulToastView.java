/*
 * Renders the XUL page named toast-page inside a plain View and shows a message in it. initView
 * creates the render context with a handler that forwards redraws to this view, runs tasks on a
 * Handler and supplies no resources or external views, then sizes the view from the page. setMsg
 * stores the message and pushes it into the page element id-toast-text, at once if the render is
 * ready or later from onRenderIsReady. destory releases the render context, after which drawing
 * and text updates do nothing.
 */
package com.dalnorix.evs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;

import java.io.InputStream;

public class XulToastView extends View {
    private static final String TAG = XulToastView.class.getSimpleName();
    private XulRenderContext renderContext;

    private Rect rect;
    private int viewWidth;
    private String msg;
    private String iconUrl;

    public XulToastView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        renderContext = XulManager.createXulRender("toast-page", new XulRenderContext.IXulRenderHandler() {
            // Bound to the looper of the thread that constructs the view, so that thread must have
            // one.
            private Handler _mHandler = new Handler();

            @Override
            public void uiRun(Runnable r, int delayms) {
                _mHandler.postDelayed(r, delayms);
            }

            @Override
            public void uiRun(Runnable r) {
                _mHandler.post(r);
            }

            @Override
            public String resolve(XulWorker.DownloadItem item, String url) {
                return null;
            }

            @Override
            public void onRenderIsReady() {
                xulOnRenderIsReady();
            }

            @Override
            public void onDoAction(XulView view, String type, String name, String command, Object attr) {

            }

            @Override
            public void invalidate(Rect rect) {
                // A null rect means the whole view must be redrawn.
                if (rect == null) {
                    XulToastView.this.invalidate();
                } else {
                    XulToastView.this.invalidate(rect);
                }
            }

            @Override
            public void onRenderEvent(int event, int p1, int p2, Object data) {

            }

            @Override
            public InputStream getAssets(XulWorker.DownloadItem res, String uri) {
                return null;
            }

            @Override
            public InputStream getAppData(XulWorker.DownloadItem res, String uri) {
                return null;
            }

            @Override
            public InputStream getSdcardData(XulWorker.DownloadItem res, String uri) {
                return null;
            }

            @Override
            public IXulExternalView createExternalView(String tagName, int x, int y, int width, int height, XulView xulView) {
                return null;
            }
        });

        XulPage page = renderContext.getPage();
        int vx = page.getX();
        int vy = page.getY();
        int vw = page.getWidth();
        int vh = page.getHeight();
        // Values at or above this threshold are treated as unset: x and y fall back to 0, width
        // and height to the rest of the page.
        if (vx >= 2147483547)
            vx = 0;
        if (vy >= 2147483547)
            vy = 0;
        if (vw >= 2147483547)
            vw = page.getPageWidth() - vx;
        if (vh >= 2147483547)
            vh = page.getPageHeight() - vy;
        // Compound assignment multiplies by the double scalar and truncates back to int; e.g. 1280
        // * 0.75 gives 960.
        vh *= page.getYScalar();
        vw *= page.getXScalar();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vw, vh);
        setLayoutParams(lp);
    }


    private void xulOnRenderIsReady() {
        syncText(msg);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderContext != null) {
            if (rect == null) {
                // One Rect is reused across frames and resized to the current view size.
                rect = new Rect(0, 0, getWidth(), getHeight());
            } else {
                rect.set(0, 0, getWidth(), getHeight());
            }
            // endDraw is called only when beginDraw succeeded.
            if (renderContext.beginDraw(canvas, rect)) {
                renderContext.endDraw();
            }
        }
    }

    public void setMsg(String msg) {
        this.msg = msg;
        // Before the render is ready only the field is set; xulOnRenderIsReady applies it later.
        if (renderContext != null && renderContext.isReady()) {
            syncText(msg);
        }
        this.requestLayout();
    }

    private void syncText(String msg) {
        if (renderContext == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The page must contain an item with this id, since the result is used without a null
        // check.
        XulView xulText = renderContext.findItemById("id-toast-text");
        xulText.setAttr("text", msg);
        xulText.setAttr("width", String.valueOf("auto"));
        xulText.resetRender();
    }

    public void destory() {
        // Clearing the field makes onDraw, setMsg and syncText skip the render afterwards.
        if (renderContext != null) {
            renderContext.destroy();
            renderContext = null;
        }
    }
}
