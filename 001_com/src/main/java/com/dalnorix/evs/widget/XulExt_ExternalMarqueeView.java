/*
 * Draws one line of text that slides from right to left across a custom View, with the motion
 * driven from a background thread. setText stores the text, measures it with the TextPaint, resets
 * the start position and starts rolling. continueRoll submits run to a single-thread executor,
 * which lowers xLocation by speed every 16 ms and requests a redraw through postInvalidate. onDraw
 * paints the text at xLocation and sends it back to the right once it has fully left on the left
 * side. The isRoll flag is shared between the UI thread and the worker, and extDestroy clears it
 * and shuts the executor down.
 */
package com.dalnorix.evs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XulExt_ExternalMarqueeView extends View implements IXulExternalView, Runnable {
    private static final String TAG = XulExt_ExternalMarqueeView.class.getSimpleName();

    XulView _view;
    /**
     * Used both for measuring in getContentWidth and for drawing; extSyncData sets its color and
     * size.
     */
    private TextPaint paint;
    private String string;// 滚动条文字
    /**
     * Holds half the font's top-to-bottom height, as returned by getContentHeight, and is used to
     * place the baseline.
     */
    private float textHeight;// 文字的高度
    private int contentWidth;// 内容宽度
    /**
     * Scaled width from the XUL layout rather than the measured View width; it sets both the start
     * and the wrap position.
     */
    private int viewWidth;// View的宽度
    /**
     * Pixels moved per 16 ms step; the default 1 gives about 62 pixels per second.
     */
    private float speed = 1; // 移动速度
    /**
     * Clamped to 0..1 in the constructor; 1.0 starts the text at x = viewWidth, 0 at the left
     * edge.
     */
    private float startLocationDistance = 1.0f;// 初始化时x轴坐标点距离左边的位置百分百
    private boolean isResetLocation = true;// 当设置新文字的时候x坐标点位置是否重置为距离左边startLocationDistance的位置
    private float xLocation = 0;// 当前x轴坐标点
    /**
     * Volatile because the worker loop reads it while the UI thread writes it through stopScroll
     * and continueRoll.
     */
    private volatile boolean isRoll = false;// 是否在滚动
    /**
     * Holds the same text as string; run and getAttr read this copy.
     */
    private String content = "";
    private Rect rect;
    /**
     * A single worker thread, so loops run one at a time; continueRoll also guards submission with
     * isRoll.
     */
    ExecutorService service = Executors.newSingleThreadExecutor();

    public XulExt_ExternalMarqueeView(Context context, XulView xulView) {
        super(context);
        _view = xulView;
        XulPage page = _view.getOwnerPage();
        double xScale = page.getXScalar();
        double yScale = page.getYScalar();

        // Layout width times the horizontal scalar, rounded; e.g. 400 at scale 1.5 gives 600.
        viewWidth = XulUtils.roundToInt(xulView.getWidth() * xScale);
        rect = new Rect();
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG); // 抗锯齿
        paint.setStyle(Paint.Style.FILL);// 充满
        if (startLocationDistance < 0) {
            startLocationDistance = 0;
        } else if (startLocationDistance > 1) {
            startLocationDistance = 1;
        }
        xLocation = viewWidth * startLocationDistance;

        // 解析padding
        XulStyle r = xulView.getStyle("padding");
        // Defaults of 4 units per side, used when no padding style is present and scaled like
        // parsed values.
        int padding_left = 4;
        int padding_top = 4;
        int padding_right = 4;
        int padding_bottom = 4;
        if (r != null) {
            XulPropParser.xulParsedProp_PaddingMargin padding = (XulPropParser.xulParsedProp_PaddingMargin) r
                    .getParsedValue();
            padding_left = padding.left;
            padding_top = padding.top;
            padding_right = padding.right;
            padding_bottom = padding.bottom;
        }
        // 解析独立属性
        XulStyle padding_left_s = xulView.getStyle("padding-left");
        XulStyle padding_top_s = xulView.getStyle("padding-top");
        XulStyle padding_right_s = xulView.getStyle("padding-right");
        XulStyle padding_bottom_s = xulView.getStyle("padding-bottom");
        // Per-side styles are read after the shorthand, so each one overrides the matching side of
        // it.
        if (padding_left_s != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal padding = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_left_s
                    .getParsedValue();
            padding_left = padding.val;
        }
        if (padding_top_s != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal padding = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_top_s
                    .getParsedValue();
            padding_top = padding.val;
        }
        if (padding_right_s != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal padding = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_right_s
                    .getParsedValue();
            padding_right = padding.val;
        }
        if (padding_bottom_s != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal padding = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_bottom_s
                    .getParsedValue();
            padding_bottom = padding.val;
        }
        // 设置padding
        this.setPadding(XulUtils.roundToInt(padding_left * xScale),
                XulUtils.roundToInt(padding_top * yScale),
                XulUtils.roundToInt(padding_right * xScale),
                XulUtils.roundToInt(padding_bottom * yScale));
    }

    @Override
    public void extMoveTo(int left, int top, int width, int height) {
        // Assumes the parent is a FrameLayout: the margins place the view and width and height
        // size it.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.width = width;
        lp.height = height;
        requestLayout();
    }

    public void extMoveTo(Rect view_rect) {
        extMoveTo(view_rect.left, view_rect.top, view_rect.width(),
                view_rect.height());
    }

    @Override
    public boolean extOnKeyEvent(KeyEvent ev) {
        int keyCode = ev.getKeyCode();
        // Only D-pad keys go to the View's own key handling; any other key returns false so the
        // host can handle it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return dispatchKeyEvent(ev);
        }
        return false;
    }

    @Override
    public void extOnFocus() {
        requestFocus();
    }

    @Override
    public void extOnBlur() {
        clearFocus();
    }

    @Override
    public void extShow() {
        this.setVisibility(View.VISIBLE);
    }

    @Override
    public void extHide() {
        this.setVisibility(View.GONE);
    }

    @Override
    public void extDestroy() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null)
            parent.removeView(this);
        // Stops the loop before shutting the executor down; after shutdown the executor accepts no
        // new tasks, so rolling cannot be restarted.
        stopScroll();
        service.shutdown();
    }

    @Override
    public String getAttr(String attrName, String def_value) {
        if ("text".equals(attrName))
            return content;
        return def_value;
    }

    @Override
    public boolean setAttr(String attrName, String attrVal) {
        if ("text".equals(attrName)) {
            setText(attrVal);
            return true;
        }
        return false;
    }

    @Override
    public void extSyncData() {
        XulPage page = _view.getOwnerPage();
        double xScale = page.getXScalar();
        XulStyle r = _view.getStyle("font-color");
        if (r != null) {
            XulPropParser.xulParsedStyle_FontColor font_color = (XulPropParser.xulParsedStyle_FontColor) r
                    .getParsedValue();
            paint.setColor(font_color.val);
        }
        r = _view.getStyle("font-size");
        if (r != null) {
            XulPropParser.xulParsedStyle_FontSize font_size = (XulPropParser.xulParsedStyle_FontSize) r
                    .getParsedValue();
            // Scaled by the horizontal scalar only; contentWidth and textHeight measured before
            // this call are not recomputed until the next setText.
            paint.setTextSize((float) (font_size.val * xScale));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When xLocation <= -contentWidth the text has fully scrolled off the left and restarts at
        // viewWidth; e.g. a width of 300 wraps at x = -300.
        if (contentWidth <= -xLocation) {
            xLocation = viewWidth;
        }
        if (!TextUtils.isEmpty(string)) {
            // The baseline is the vertical middle plus half of textHeight, a quarter of the line
            // height; getHeight() / 2 uses integer division.
            canvas.drawText(string, xLocation, getHeight() / 2 + textHeight / 2, paint);
        }
    }

    /**
     * 设置文字
     */
    public void setText(String content) {
        // Null or empty text is ignored, so the previous text keeps scrolling.
        if (!TextUtils.isEmpty(content)) {
            if (isResetLocation) {
                xLocation = viewWidth * startLocationDistance;
            }
            this.string = content;
            this.content = content;
            this.contentWidth = (int) getContentWidth(this.content);
            // Starts the worker only when it is not running; an active loop picks up the new
            // content on its next step.
            if (!isRoll) {
                continueRoll();
            }
        }
    }

    /**
     * 获取要显示字符的宽度
     */
    private float getContentWidth(String str) {
        if (str == null || str.equals("")) {
            return 0;
        }
        if (this.rect == null){
            this.rect = new Rect();
        }
        // Tight pixel bounds of the glyphs; this call also refreshes textHeight as a side effect.
        paint.getTextBounds(str, 0, str.length(), rect);
        textHeight = getContentHeight();
        return rect.width();
    }

    /**
     * 获取要显示字符的高度
     */
    private float getContentHeight() {
        // Returns half of the full line height taken from the top and bottom font metrics.
        Paint.FontMetrics fm = paint.getFontMetrics();
        //Math.abs() 求绝对值
        return Math.abs(fm.bottom - fm.top) / 2;
    }

    @Override
    public void run() {
        // The loop ends when stopScroll clears isRoll or the content is empty.
        while (isRoll && !TextUtils.isEmpty(content)) {
            try {
                // Fixed 16 ms step; an interrupt is printed and the loop goes on while isRoll
                // holds.
                Thread.sleep(16);
                this.xLocation -= this.speed;// 在这里我默认了文字是从右向左滚动的
                // postInvalidate is used because this runs on the worker thread; onDraw then
                // paints and handles the wrap.
                this.postInvalidate();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 继续滚动
     */
    public void continueRoll() {
        // The flag is set before submitting, so repeated calls made before the worker starts do
        // not queue a second loop.
        if (!isRoll) {
            isRoll = true;
            service.submit(this);
        }
    }

    /**
     * 停止滚动
     */
    public void stopScroll() {
        this.isRoll = false;
    }

    /**
     * Pixels per 16 ms step, read by the worker on its next step.
     */
    public void setTextSpeed(float speed) {// 设置文字滚动的速度
        this.speed = speed;
    }

}
