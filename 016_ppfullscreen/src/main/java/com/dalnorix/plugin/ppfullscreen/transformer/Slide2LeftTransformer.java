/*
 * Fades the old page toward 20% opacity while the new page, drawn on top, enters from one page
 * width to the right and moves left until it fits the bound at timeFactor 1.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.Interpolator;

import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.XulUtils;

public class Slide2LeftTransformer extends BaseTransformer {

    private Interpolator interpolator = new Interpolator() {
        @Override
        public float getInterpolation(float x) {
            return (float) (Math.pow(x - 1.0f, 5) + 1.0f);
        }
    };

    private float exitMinAlpha = 0.2f;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void handleExit(Canvas canvas, RectF viewBound, XulDrawable exitDrawable, float factor) {
        // Alpha runs from 1 down to exitMinAlpha as the factor grows.
        float alpha = exitMinAlpha + (1f - exitMinAlpha) * (1.0f - factor);
        mPaint.setAlpha((int) (255 * alpha));
        exitDrawable.draw(canvas, null, viewBound, mPaint);
    }

    @Override
    public void handleEnter(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, float timeFactor) {

        float width = viewBound.width();
        // A positive offset puts the page to the right; width 1920 at timeFactor 0.75 leaves it
        // 480 right of its place.
        float offset = width * (1 - timeFactor);

        XulUtils.offsetRect(viewBound, offset, 0);
        enterDrawable.draw(canvas, null, viewBound, null);
    }

}
