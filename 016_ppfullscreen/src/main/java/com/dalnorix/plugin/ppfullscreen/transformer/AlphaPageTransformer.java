/*
 * Cross-fades two pages: the exiting page loses opacity as the factor grows while the entering
 * page gains it, and both handlers share one Paint whose alpha each sets again before drawing.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.dalnorix.xul.Graphics.XulDrawable;

public class AlphaPageTransformer extends BaseTransformer {

    private float exitMinAlpha = 0.2f, enterMinAlpha = 0;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    public void handleExit(Canvas canvas, RectF viewBound, XulDrawable exitDrawable, float factor) {
        // Factor 0 gives full opacity and factor 1 gives exitMinAlpha; at 0.5 alpha is 0.6, so the
        // paint alpha is 153.
        float alpha = exitMinAlpha + (1f - exitMinAlpha) * (1.0f - factor);
        mPaint.setAlpha((int) (255 * alpha));
        exitDrawable.draw(canvas, null, viewBound, mPaint);
    }

    @Override
    public void handleEnter(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, float factor) {
        // Runs from enterMinAlpha at factor 0 up to 1; at 0.5 the paint alpha is (int) 127.5 =
        // 127.
        float alpha = enterMinAlpha + (1.0f - enterMinAlpha) * factor;
        mPaint.setAlpha((int) (255 * alpha));
        enterDrawable.draw(canvas, null, viewBound, mPaint);
    }

    /**
     * Linear timing replaces the base class's ease-out curve.
     */
    public Interpolator getInterpolator() {
        return new LinearInterpolator();
    }
}
