/*
 * Slides the old page out to the left over the new page, which fades in from transparent.
 * transform is overridden to draw the entering page first, so the exiting page stays on top while
 * it moves away.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.XulUtils;

public class PullOutTransformer extends BaseTransformer {

    private float exitMinAlpha = 0.2f, enterMinAlpha = 0;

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
        float width = viewBound.width();
        // The shift grows linearly; at factor 0.25 a 1920-wide page has moved 480 left.
        float exitOffset = width * factor;
        XulUtils.offsetRect(viewBound, -exitOffset, 0);
        exitDrawable.draw(canvas, null, viewBound, null);
    }

    @Override
    public void handleEnter(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, float factor) {
        // Opacity rises from enterMinAlpha, 0, to 1; factor 0.25 gives paint alpha 63.
        float alpha = enterMinAlpha + (1.0f - enterMinAlpha) * factor;
        mPaint.setAlpha((int) (255 * alpha));
        enterDrawable.draw(canvas, null, viewBound, mPaint);
    }
}
