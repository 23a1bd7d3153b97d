/*
 * Pushes pages sideways: the exiting page slides left by width times factor, while the entering
 * page starts one width to the right and slides into place.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.XulUtils;

public class DefaultPageTransformer extends BaseTransformer {

    public static final int LEFT = -1;

    @Override
    public void handleExit(Canvas canvas, RectF viewBound, XulDrawable exitDrawble, float factor) {
        float width = viewBound.width();
        float exitOffset = width * factor * LEFT;
        XulUtils.offsetRect(viewBound, exitOffset, 0);
        exitDrawble.draw(canvas, null, viewBound, null);
    }

    @Override
    public void handleEnter(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, float timeFactor) {
        float width = viewBound.width();
        // (timeFactor - 1) * LEFT equals 1 - timeFactor; with width 1920 at 0.25 the entering page
        // sits 1440 to the right while the exiting one has moved 480 left.
        float enterOffset = (timeFactor - 1) * width * LEFT;
        XulUtils.offsetRect(viewBound, enterOffset, 0);
        enterDrawable.draw(canvas, null, viewBound, null);
    }
}
