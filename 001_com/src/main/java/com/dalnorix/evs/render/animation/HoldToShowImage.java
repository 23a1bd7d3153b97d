/*
 * Draws its bitmap unchanged into the target rect, with a drawing context that never updates and
 * reports finished at once, so the image simply shows with no motion.
 */
package com.dalnorix.evs.render.animation;

import android.graphics.Paint;
import android.graphics.Rect;

import com.dalnorix.xul.Graphics.XulDC;

public class HoldToShowImage extends BaseAnimation {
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

    @Override
    protected boolean drawAnim(AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint paint) {
        dc.drawBitmap(bitmap, dst, paint);
        return false;
    }
}
