/*
 * Draws the inherited bitmap sliding into its render rectangle from the left, right, top or
 * bottom, with progress read from a LinearAnimationContext. createDrawingCtx picks the side at
 * random and returns a fresh context. drawAnim shifts a copy of the rectangle by the unfinished
 * fraction of its width or height and clips to the original rectangle, so the bitmap shows only
 * inside that area and lands exactly on it at percent 1.
 */
package com.dalnorix.evs.render.animation.scroll;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.evs.render.animation.BaseAnimation;
import com.dalnorix.evs.render.animation.scale.AnimateScaleToAppear;
import com.dalnorix.evs.render.context.LinearAnimationContext;
import com.dalnorix.xul.Graphics.XulAnimationDrawable;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.XulUtils;

import java.util.Random;

public class AnimateScrollToAppear extends BaseAnimation {
    public static final String TAG = AnimateScaleToAppear.class.getSimpleName();

    public static final int MODE_LEFT = 0;
    public static final int MODE_RIGHT = 1;
    public static final int MODE_TOP = 2;
    public static final int MODE_BOTTOM = 3;
    private int mode = MODE_LEFT;

    @Override
    protected boolean drawAnim(XulAnimationDrawable.AnimationDrawingContext ctx, XulDC dc, Rect renderRect, Paint paint) {
        LinearAnimationContext animationCtx = (LinearAnimationContext)ctx;
        float percent = animationCtx.getPercent();
        // The first update only records the start time and leaves percent at 0, so nothing is
        // drawn on that frame.
        if (percent == 0f) {
            return false;
        }

        float width = XulUtils.calRectWidth(renderRect);
        float height = XulUtils.calRectHeight(renderRect);
        RectF rect = new RectF();
        XulUtils.copyRect(renderRect, rect);

        // Offsets scale with (1 - percent): for MODE_RIGHT, width 200 and percent 0.25 the copy
        // starts 150 pixels to the right, and at percent 1 the offset is 0.
        if (mode == MODE_RIGHT) {
            XulUtils.offsetRect(rect, (1 - percent) * width, 0);
        } else if (mode == MODE_BOTTOM) {
            XulUtils.offsetRect(rect, 0, (1 - percent) * height);
        } else if (mode == MODE_TOP) {
            XulUtils.offsetRect(rect, 0, (percent - 1) * height);
        } else {
            // Covers MODE_LEFT and any other value; nextInt(4) only yields 0 to 3.
            XulUtils.offsetRect(rect, (percent - 1) * width, 0);
        }

        dc.save();
        dc.clipRect(renderRect);
        dc.drawBitmap(bitmap, rect, paint);
        dc.restore();
        return false;
    }

    @Override
    public XulAnimationDrawable.AnimationDrawingContext createDrawingCtx() {
        // The direction is stored on the animation object, not on the context, so each new context
        // re-rolls the side for this animation.
        mode = new Random().nextInt(4);
        return new LinearAnimationContext();
    }
}
