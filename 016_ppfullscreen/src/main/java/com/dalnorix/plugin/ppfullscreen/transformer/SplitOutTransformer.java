/*
 * Splits the old page down the middle and slides the halves apart over the new page, which fades
 * in from 20% opacity. transform is overridden to draw the entering page first, so the parting
 * halves stay on top.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.XulUtils;

public class SplitOutTransformer extends BaseTransformer {

    private float enterMinAlpha = 0.2f;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    @Override
    public void transform(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, XulDrawable exitDrawable, float timeFactor) {
        if (enterDrawable != null && timeFactor <= 1.0f) {
            handleEnter(canvas, new RectF(viewBound), enterDrawable, timeFactor);
        }
        if (exitDrawable != null && timeFactor <= 1.0f) {
            handleExit(canvas, new RectF(viewBound), exitDrawable, timeFactor);
        }
    }

    @Override
    public void handleExit(Canvas canvas, RectF viewBound, XulDrawable exitDrawable, float factor) {

        // 显示的图片区域
        RectF srcViewRect = new RectF(0, 0, exitDrawable.getWidth(), exitDrawable.getHeight());

        //向左移动
        Rect leftRect = getLeftRect(viewBound);

        // Each half travels its own width by factor 1; for a 1920-wide bound at factor 0.5 the
        // left half moves 480 left and the right half 480 right, with the shift truncated to whole
        // pixels.
        float offset = leftRect.width() * factor;

        XulUtils.offsetRect(leftRect, (int) -offset, 0);

        exitDrawable.draw(canvas, getLeftRect(srcViewRect), leftRect, null);

        //向右移动
        Rect rightRect = getRightRect(viewBound);
        offset = rightRect.width() * factor;

        XulUtils.offsetRect(rightRect, (int) offset, 0);
        exitDrawable.draw(canvas, getRightRect(srcViewRect), rightRect, null);
    }

    /**
     * The left half ends at left plus half the width, truncated, and the right half is measured
     * back from the right edge, so for whole-number bounds the two halves meet.
     */
    private Rect getLeftRect(RectF rectF) {

        Rect rect = new Rect();

        XulUtils.copyRect(rectF, rect);
        rect.right = (int) (rect.left + rectF.width() / 2);

        return rect;
    }

    private Rect getRightRect(RectF rectF) {

        Rect rect = new Rect();

        XulUtils.copyRect(rectF, rect);
        rect.left = (int) (rect.right - rectF.width() / 2);

        return rect;
    }

    @Override
    public void handleEnter(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, float factor) {
        // At factor 0 the paint alpha is (int) (255 * 0.2) = 51, rising to 255 at factor 1.
        float alpha = enterMinAlpha + (1.0f - enterMinAlpha) * factor;
        mPaint.setAlpha((int) (255 * alpha));
        enterDrawable.draw(canvas, null, viewBound, mPaint);
    }
}
