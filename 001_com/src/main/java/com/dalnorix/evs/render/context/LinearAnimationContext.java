/*
 * Tracks linear progress from 0 to 1 over a fixed 1000 ms, counted from the first timestamp passed
 * to updateAnimation.
 */
package com.dalnorix.evs.render.context;

import com.dalnorix.xul.Graphics.XulAnimationDrawable;

/**
 * 百分比线性动画上下文
 */

public class LinearAnimationContext extends XulAnimationDrawable.AnimationDrawingContext {
    private static final long duration = 1000L;
    public long beginTimestamp = 0;
    private float percent = 0;

    @Override
    public boolean updateAnimation(long ts) {
        // Zero marks "not started", so the first call stores its timestamp as the start.
        if (beginTimestamp == 0) {
            beginTimestamp = ts;
            return true;
        }

        long frameTs = ts - beginTimestamp;
        // With 250 ms elapsed, percent = 250 / 1000 = 0.25; results past 1000 ms are clamped to 1.
        percent = 1.f * frameTs / duration;
        if (percent > 1) {
            percent = 1f;
        }

        // percent has just been clamped to at most 1, so this is always true.
        return percent <= 1;
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean isAnimationFinished() {
        // True only once clamping has set percent to exactly 1.
        return percent == 1f;
    }

    public float getPercent() {
        return percent;
    }
}
