/*
 * Draws a progress indicator for a view as a bottom bar, a stroked ring or a filled pie, each with
 * a percentage label except the pie. syncData reads colours, sizes, style and the starting value
 * from the view, and derives the radius from the scaled size minus padding and track width. draw
 * then places the shape at the view's screen position and picks one of three painters. setProgress
 * animates currentProgress from its present value to the target over 400 ms, and each animation
 * frame marks the view dirty so the next draw shows it.
 */
package com.dalnorix.evs.render;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

public class XulProgressRender extends XulViewRender {
    public static final String TAG = "XulProgressRender";
    //当前进度
    private float currentProgress;
    //保存从0到50进度的时候的起始点或者从80到30进度的时候的50进度点，目的为了保存起始位置
    private float oldProgress = 0;
    //保存每次动画一共需要截取多远的距离
    private float distanceProgress = 0;
    //进度样式
    private int progressStyle = 0;
    //进度条样式，直线
    public static final int LINEAR = 0;
    //进度条样式，圆环
    public static final int CIRCLE = 1;
    //进度条样式，扇形
    public static final int SECTOR = 2;

    //绘制圆心的X坐标
    private float mCenterX;
    //绘制圆心的Y坐标
    private float mCenterY;
    //半径
    private float mRadius;
    //文字的大小
    private float mTextSize = 36;
    private float mTrackWidth;
    private int mTrackColor;
    private int mProgressColor;
    private int mTextColor;

    /**
     * Angle in degrees where the pie starts; -90 is 12 o'clock in Canvas arc coordinates.
     */
    float startAngle = -90;

    /**
     * One animator is reused for every change, running a 0 to 1 fraction that the listener maps
     * onto the progress range.
     */
    private ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float t = (Float) animation.getAnimatedValue();
            // Interpolates linearly in progress units, e.g. from 30 towards 80 gives distance 50,
            // so t = 0.5 yields 55.
            currentProgress = distanceProgress * t + oldProgress;
            markDirtyView();
        }
    };
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();

    public XulProgressRender(XulRenderContext ctx, XulView view) {
        super(ctx, view);
    }

    @Override
    public int getDefaultFocusMode() {
        return 4;
    }

    /**
     * Must run before layouts with an "item" of type "progress" are built, so the factory can
     * create this render for them.
     */
    public static void register() {
        XulRenderFactory.registerBuilder("item", "progress", new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                return new XulProgressRender(ctx, view);
            }
        });
    }

    @Override
    public void syncData() {
        // Skips all parsing when nothing changed, so repeated sync calls keep an animated value
        // untouched.
        if (!_isDataChanged()) {
            return;
        }
        super.syncData();
        float x_scale = _ctx.getXScalar();
        float y_scale = _ctx.getYScalar();

        mTextSize = XulUtils.tryParseInt(_view.getStyleString("font-size"), 24) * x_scale;
        mTextColor = (int) XulUtils.tryParseHex(_view.getStyleString("font-color"), 0xFF000000);
        mTrackWidth = XulUtils.tryParseInt(_view.getAttrString("track-width"), 18);
        mTrackWidth *= y_scale;
        mTrackColor = (int) XulUtils.tryParseHex(_view.getAttrString("track-color"), 0xFFbdbdbd);
        mProgressColor = (int) XulUtils.tryParseHex(_view.getAttrString("progress-color"), 0xFF304ffe);
        // Re-reading the attribute resets the shown value and the animation start point whenever
        // the data changes.
        currentProgress = XulUtils.tryParseInt(_view.getAttrString("progress"), 0);
        oldProgress = currentProgress;
        String style = _view.getStyleString("style");
        if ("circle".equals(style)) {
            progressStyle = CIRCLE;
        } else if ("sector".equals(style)) {
            progressStyle = SECTOR;
            // The pie has no stroke, so a zero track width keeps it out of the radius and centre
            // maths.
            mTrackWidth = 0;
        } else {
            progressStyle = LINEAR;
        }
        float w = _view.getWidth() * x_scale;
        float h = _view.getHeight() * y_scale;
        float contentWidth = w - _padding.left - _padding.right - mTrackWidth;
        float contentHeight = h - _padding.bottom - _padding.top - mTrackWidth;
        // Example: a 200x100 view with no padding, scale 1 and track 18 gives 182 by 82 of
        // content, so the radius is 41.
        mRadius = Math.min(contentHeight, contentWidth) / 2;
    }

    @Override
    public void draw(XulDC dc, Rect clipping, int offsetX, int offsetY) {
        super.draw(dc, clipping, offsetX, offsetY);
        RectF animRect = getAnimRect();
        // The anim rect is local, so it is shifted by the view's screen position plus the caller's
        // offset before any painter uses it.
        XulUtils.offsetRect(animRect, _screenX + offsetX, _screenY + offsetY);
        if (progressStyle == LINEAR) {
            drawLinearProgress(dc, animRect);
        } else if (SECTOR == progressStyle) {
            drawSectorProgress(dc, animRect);
        } else {
            drawCircleProgress(dc, animRect);
        }
    }

    private void drawSectorProgress(XulDC dc, RectF animRect) {
        Rect padding = getPadding();
        Canvas canvas = dc.getCanvas();
        Paint mPaint = XulRenderContext.getDefSolidPaint();
        mPaint.setColor(mTrackColor);
        // Adding the radius and half the track width puts the centre inside the padding; with the
        // numbers above it lands at 50 from the top.
        mCenterX = animRect.left + padding.left + mRadius + mTrackWidth / 2;
        mCenterY = animRect.top + padding.top + mRadius + mTrackWidth / 2;
        // The grey remainder uses a disc smaller by 9 times the x scale, so the coloured slice
        // stands out past it.
        float actualRadius = (float) (mRadius - 1.0 * 9 * getXScalar());

        float sweepAngle = (float) (3.6 * getCurrentProgress());
        RectF arcRectF = new RectF(mCenterX - actualRadius,
                mCenterY - actualRadius,
                mCenterX + actualRadius,
                mCenterY + actualRadius);
        // Draws only the part not yet covered: at 25 the slice sweeps 90 degrees and the remainder
        // starts at 0 and sweeps 270.
        canvas.drawArc(arcRectF, startAngle + sweepAngle, 360 - sweepAngle, true, mPaint);

        mPaint.setColor(mProgressColor);
        RectF progressRectF = new RectF(mCenterX - mRadius,
                mCenterY - mRadius,
                mCenterX + mRadius,
                mCenterY + mRadius);
        canvas.drawArc(progressRectF, startAngle, sweepAngle, true, mPaint);
    }

    private void drawCircleProgress(XulDC dc, RectF animRect) {
        Rect padding = getPadding();
        Canvas canvas = dc.getCanvas();
        Paint mPaint = XulRenderContext.getDefStrokePaint();
        mPaint.setColor(mTrackColor);
        mPaint.setStrokeWidth(mTrackWidth);
        mCenterX = animRect.left + padding.left + mRadius + mTrackWidth / 2;
        mCenterY = animRect.top + padding.top + mRadius + mTrackWidth / 2;
        // The full ring is painted first, and the progress arc then covers part of it.
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);

        RectF arcRectF = new RectF(mCenterX - mRadius,
                mCenterY - mRadius,
                mCenterX + mRadius,
                mCenterY + mRadius);

        mPaint.setColor(mProgressColor);
        // This arc starts at 0 degrees (3 o'clock), unlike the pie, and sweeps 3.6 degrees per
        // percent.
        canvas.drawArc(arcRectF, 0, (float) (3.6 * getCurrentProgress()), false, mPaint);
        Paint textPaint = XulRenderContext.getDefTextPaint();
        textPaint.setColor(mTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getTextSize());
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // Subtracting the font's top and bottom from the box edges and halving centres the text
        // baseline vertically in the circle's box.
        int y = (int) ((arcRectF.bottom + arcRectF.top - fm.bottom - fm.top) / 2);
        String content = prepareProgressText();
        Rect mTextRect = new Rect();
        textPaint.getTextBounds(content, 0, content.length(), mTextRect);
        canvas.drawText(content,
                arcRectF.centerX(),
                y,
                textPaint);
        // The text paint is shared, so its alignment goes back to LEFT for other users.
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private float getTextSize() {
        return mTextSize;
    }

    private String prepareProgressText() {
        // Gives one decimal, a space, then a percent sign, e.g. 42.5 becomes "42.5 %".
        return String.format("%.1f ", getCurrentProgress()) + "%";
    }

    private void drawLinearProgress(XulDC dc, RectF animRect) {
        RectF drawRectF = new RectF(animRect);
        // The track is a strip of track-width height along the bottom of the view.
        drawRectF.top = drawRectF.bottom - mTrackWidth;

        Paint solidPaint = XulRenderContext.getDefSolidPaint();
        solidPaint.setColor(mTrackColor);
        dc.drawRect(drawRectF, solidPaint);

        RectF leftdrawRect = new RectF(drawRectF);
        // The fill width is a share of the strip, e.g. 200 px wide at 25 gives 50 px from the left
        // edge.
        leftdrawRect.right = leftdrawRect.width() * 1f * getCurrentProgress() / 100 + leftdrawRect.left;

        solidPaint.setColor(mProgressColor);
        dc.drawRect(leftdrawRect, solidPaint);

        Paint textPaint = XulRenderContext.getDefTextPaint();
        textPaint.setColor(mTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getTextSize());
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();

        RectF arcRectF = new RectF(animRect);
        // The label is centred in the area above the strip, not over it.
        arcRectF.bottom = arcRectF.bottom - mTrackWidth;
        int y = (int) ((arcRectF.bottom + arcRectF.top - fm.bottom - fm.top) / 2);
        String content = prepareProgressText();
        Rect mTextRect = new Rect();
        textPaint.getTextBounds(content, 0, content.length(), mTextRect);
        dc.getCanvas().drawText(content,
                drawRectF.centerX(),
                y,
                textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Clamps to 0..100 and writes the clamped value back, so a target of 120 draws as full and is
     * stored as 100.
     */
    private float getCurrentProgress() {
        if (currentProgress > 100) {
            currentProgress = 100;
        } else if (currentProgress < 0) {
            currentProgress = 0;
        }
        return currentProgress;
    }

    public void setProgress(float progress) {
        // The current, possibly mid-animation, value becomes the start, so a new target continues
        // smoothly from where the bar is.
        oldProgress = currentProgress;
        distanceProgress = progress - currentProgress;
        animateToProgress();
    }

    private void animateToProgress() {
        // Stops any run in progress so only one run drives currentProgress.
        animator.cancel();
        animator.end();
        // Removing before adding keeps the listener registered once, however often this is called.
        animator.removeUpdateListener(listener);
        animator.addUpdateListener(listener);
        animator.setDuration(400);
        animator.setInterpolator(interpolator);
        animator.start();
    }

    public void resetProgress() {
        // Stops the animator first so a pending frame cannot overwrite the zeroed values.
        animator.cancel();
        animator.end();
        currentProgress = 0;
        oldProgress = 0;
        distanceProgress = 0;
        markDirtyView();
    }


}
