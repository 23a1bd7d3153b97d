/*
 * Base for page transitions: transform draws the exiting page first, then the entering page over
 * it, handing each subclass hook its own copy of the bound together with the time factor.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.animation.Interpolator;

import com.dalnorix.xul.Graphics.XulDrawable;

public abstract class BaseTransformer {
    /**
     * Quintic ease-out, (x-1)^5+1: 0 maps to 0, 0.5 to 0.96875 and 1 to 1, so most of the motion
     * happens early.
     */
    private Interpolator interpolator = new Interpolator() {
        @Override
        public float getInterpolation(float x) {
            return (float) (Math.pow(x - 1.0f, 5) + 1.0f);
        }
    };

    public BaseTransformer() {
    }

    public void transform(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, XulDrawable exitDrawable, float timeFactor) {
        // Nothing is drawn once timeFactor passes 1; each hook gets a fresh RectF, so it may shift
        // or resize it without changing the caller's bound.
        if (exitDrawable != null && timeFactor <= 1.0f) {
            handleExit(canvas, new RectF(viewBound), exitDrawable, timeFactor);
        }
        if (enterDrawable != null && timeFactor <= 1.0f) {
            handleEnter(canvas, new RectF(viewBound), enterDrawable, timeFactor);
        }
    }

    public abstract void handleEnter(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, float timeFactor);

    public abstract void handleExit(Canvas canvas, RectF viewBound, XulDrawable exitDrawable, float timeFactor);

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public long getDuration() {
        return 800;
    }
}
