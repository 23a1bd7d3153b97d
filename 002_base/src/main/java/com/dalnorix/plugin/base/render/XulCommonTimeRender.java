/*
 * Draws the current clock time, optionally with the date and weekday, for "item" views whose type
 * is "time". The render registers with the message center on construction and marks itself dirty
 * on each tag 49153 message; destroy undoes that registration. syncData reads the mode and two
 * font-style attributes. Each draw builds a fresh mode-specific TimeDateRender, which formats the
 * current time in preDraw and then paints inside the view's animated rect, shifted to screen
 * position. A mode other than "ltrd" or "time" draws nothing beyond the base render.
 */
package com.dalnorix.plugin.base.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 功能描述：通用时间渲染
 */
public class XulCommonTimeRender extends XulViewRender {
    private static final String MODE_LTRD = "ltrd";
    private static final String MODE_TIME = "time";

    /**
     * Holds the ltrd default until syncData reads the view's mode attribute.
     */
    private String mode = MODE_LTRD;

    private FontStyle timeFontStyle;
    private FontStyle dateFontStyle;

    /**
     * Only marks the view dirty; the text is reformatted in the next draw, not here.
     */
    @XulSubscriber(tag = 49153)
    private void onSecondChanged(Object object) {
        markDirtyView();
    }

    public XulCommonTimeRender(XulRenderContext context, XulView view) {
        super(context, view);
        XulMessageCenter.getDefault().register(this);
    }

    @Override
    public void destroy() {
        super.destroy();
        XulMessageCenter.getDefault().unregister(this);
    }

    /**
     * Non-static inner class: subclass constructors read the outer timeFontStyle and
     * dateFontStyle, so syncData must have run before draw constructs a render.
     */
    private abstract class TimeDateRender {
        private final SimpleDateFormat formatHm = new SimpleDateFormat("HH:mm");
        private final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy.MM.dd");
        private final SimpleDateFormat formatWeek = new SimpleDateFormat("EEE");

        private static final String FORMAT_HM = "HH:mm";
        private static final String FORMAT_DATE = "yyyy.MM.dd";
        private static final String FORMAT_WEEK = "EEE";

        private String timeStr, dateStr, weekStr;

        TimeDateRender() {
        }

        /**
         * One Date serves all three strings, so time, date and weekday always come from the same
         * instant; the time zone is reapplied from XulTime on every call.
         */
        protected void calcTime() {
            Date date = new Date(XulTime.currentTimeMillis());
            formatHm.setTimeZone(XulTime.getTimeZone());
            timeStr = formatHm.format(date);

            formatDate.setTimeZone(XulTime.getTimeZone());
            dateStr = formatDate.format(date);

            formatWeek.setTimeZone(XulTime.getTimeZone());
            weekStr = formatWeek.format(date);
        }

        public String getTimeStr() {
            return timeStr;
        }

        public String getDateStr() {
            return dateStr;
        }

        public String getWeekStr() {
            return weekStr;
        }


        /**
         * Must run before draw, since the three strings stay null until calcTime sets them.
         */
        public void preDraw() {
            calcTime();
        }

        public void endDraw() {

        }

        public abstract void draw(RectF outRect, XulDC dc);

        /**
         * Sums the per-character advance widths; an empty string yields 0.
         */
        protected float getTextWidth(String text, Paint paint) {
            float[] widths = new float[text.length()];
            paint.getTextWidths(text, widths);
            float width = 0;
            for (float w : widths) {
                width += w;
            }
            return width;
        }

        protected Paint.FontMetrics getTextMetrics(Paint paint) {
            Paint.FontMetrics fm = new Paint.FontMetrics();
            paint.getFontMetrics(fm);
            return fm;
        }
    }

    /**
     * Maps the "time" type on "item" views to this render through XulRenderFactory.
     */
    public static void register() {
        XulRenderFactory.registerBuilder("item", "time", new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext context, XulView view) {
                return new XulCommonTimeRender(context, view);
            }
        });
    }

    @Override
    public int getDefaultFocusMode() {
        return 4;
    }

    @Override
    public void syncData() {
        super.syncData();
        // An absent or empty mode attribute falls back to the ltrd default.
        String modeAttr = _view.getAttrString("mode");
        mode = TextUtils.isEmpty(modeAttr) ? MODE_LTRD : modeAttr;
        // The font styles are rebuilt on every sync; a missing attribute keeps the FontStyle
        // defaults.
        timeFontStyle = new FontStyle(_view.getAttrString("time.font-style"));
        dateFontStyle = new FontStyle(_view.getAttrString("date.font-style"));
    }

    @Override
    public void draw(XulDC dc, Rect rc, int xBase, int yBase) {
        super.draw(dc, rc, xBase, yBase);
        // A new render is built on every draw, so its Paints and formatters are recreated each
        // frame and always pick up the current font styles.
        TimeDateRender render = getRender(mode);
        if (render != null) {
            RectF animRect = getAnimRect();
            // The animated rect is shifted by the view's screen position plus the draw base, so
            // the sub-renders can draw in absolute canvas coordinates.
            XulUtils.offsetRect(animRect, _screenX + xBase, _screenY + yBase);
            render.preDraw();
            render.draw(animRect, dc);
        }
    }

    private TimeDateRender getRender(String mode) {
        TimeDateRender render = null;
        // The empty check has to come before the switch, because switching on a null String throws
        // NullPointerException.
        if (!TextUtils.isEmpty(mode)) {
            switch (mode) {
                case MODE_LTRD:
                    render = new LTRDModeTimeDateRender();
                    break;
                case MODE_TIME:
                    render = new TimeRender();
                    break;
            }
        }
        return render;
    }

    /**
     * 模式1：[时间]/[日期]/[星期]
     */
    public class LTRDModeTimeDateRender extends TimeDateRender {
        /**
         * A 12-unit gap scaled by the view's X scalar, used on both sides of the separator line.
         */
        private float space = 12 * _scalarX;
        private Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public LTRDModeTimeDateRender() {
            super();
            timePaint.setColor(timeFontStyle.fontColor);
            timePaint.setTextSize(timeFontStyle.getFontSize());
            datePaint.setColor(dateFontStyle.fontColor);
            datePaint.setTextSize(dateFontStyle.getFontSize());
        }

        @Override
        public void draw(RectF outRect, XulDC dc) {
            Canvas canvas = dc.getCanvas();
            String timeString = getTimeStr();
            float timeWidth = getTextWidth(timeString, timePaint);

            Paint.FontMetrics fm = getTextMetrics(timePaint);
            float left = outRect.left;
            // Subtracting the midpoint of top and bottom centers the glyph box vertically; with
            // top -20 and bottom 5, the baseline sits at centerY + 7.5.
            float top = outRect.centerY() - (fm.top + fm.bottom) / 2;
            canvas.drawText(timeString, left, top, timePaint);

            // startX equals stopX, so the separator is a vertical line, as tall as the time text
            // size and centered on the rect, one gap to the right of the time.
            float startX = outRect.left + timeWidth + space, stopX = startX;
            float lineHeight = timePaint.getTextSize();
            float startY = outRect.centerY() - lineHeight / 2, stopY = startY + lineHeight;
            dc.getCanvas().drawLine(startX, startY, stopX, stopY, timePaint);

            fm = getTextMetrics(datePaint);
            left = startX + space;
            // The date baseline at centerY - bottom puts the date just above the center line; the
            // weekday baseline at centerY - top (top is negative) puts the weekday just below it,
            // so the two stack.
            top = outRect.centerY() - fm.bottom;
            canvas.drawText(getDateStr(), left, top, datePaint);
            top = outRect.centerY() - fm.top;
            canvas.drawText(getWeekStr(), left, top, datePaint);
        }
    }

    /**
     * 模式3：[时间]
     */
    public class TimeRender extends TimeDateRender {
        private Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public TimeRender() {
            super();
            timePaint.setColor(timeFontStyle.fontColor);
            timePaint.setTextSize(timeFontStyle.getFontSize());
        }

        @Override
        public void draw(RectF outRect, XulDC dc) {
            Canvas canvas = dc.getCanvas();
            /*绘制时间*/
            String timeStr = getTimeStr();
            Paint.FontMetrics fm = getTextMetrics(timePaint);
            float left = outRect.left;
            // The baseline at centerY - bottom places the whole time string above the rect's
            // vertical center, unlike the centered time in the ltrd mode.
            float top = outRect.centerY() - fm.bottom;
            canvas.drawText(timeStr, left, top, timePaint);
        }
    }

    private class FontStyle {
        /**
         * Defaults used when no attribute is given: size 18 unscaled and opaque white ARGB.
         */
        float fontSize = 18;
        int fontColor = 0XFFFFFFFF;

        public FontStyle(String fontStyle) {
            if (!TextUtils.isEmpty(fontStyle)) {
                parseFontStyle(fontStyle);
            }
        }

        public float getFontSize() {
            return fontSize;
        }

        /**
         * Expects exactly "size,hexcolor"; any other number of parts keeps both defaults. An
         * unparseable size falls back to 24 before scaling, so "30,…" with an X scalar of 1.5
         * gives 45. An unparseable color falls back to -1L, which casts to 0xFFFFFFFF.
         */
        private void parseFontStyle(String fontStyle) {
            String[] str = fontStyle.split(",");
            if (str.length == 2) {
                fontSize = (float) (XulUtils.tryParseInt(str[0], 24) * getXScalar());
                fontColor = (int) XulUtils.tryParseHex(str[1], -1L);
            }
        }
    }
}
