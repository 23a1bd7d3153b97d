/*
 * Shows the bitmap as is: drawAnim paints it straight into the target rect, and the drawing
 * context never needs an update and reports the animation finished right away.
 */
package com.dalnorix.evs.render.animation;

import android.graphics.Paint;
import android.graphics.Rect;

import com.dalnorix.xul.Graphics.XulDC;

public class NoneAnimation extends BaseAnimation {

    @Override
    protected boolean drawAnim(AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint paint) {
        dc.drawBitmap(bitmap, dst, paint);
        return false;
    }

    @Override
    public AnimationDrawingContext createDrawingCtx() {
        return new AnimationDrawingContext() {
            @Override
            public boolean updateAnimation(long timestamp) {
                return false;
            }

            @Override
            public boolean isAnimationFinished() {
                return true;
            }

            @Override
            public void reset() {

            }
        };
    }
}
