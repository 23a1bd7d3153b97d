/*
 * Turns the pages like faces of a cube: each page is drawn through a Camera rotation about the Y
 * axis plus a sideways shift, with the exiting page pivoting on its right edge and the entering
 * page on its left edge. The shared Matrix and Camera are reset for each page, and canvas
 * save/restore confines each transform to one draw.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.dalnorix.xul.Graphics.XulDrawable;

public class HorizontalCubeTransformer extends BaseTransformer {

    public static final int DEGREE = 100;

    // delegate for drawing
    private final Matrix matrix = new Matrix();
    private final Camera camera = new Camera();

    @Override
    public void handleExit(Canvas canvas, RectF viewBound, XulDrawable exitDrawable, float factor) {
        float width = viewBound.width();

        canvas.save();

        matrix.reset();

        float offsetY = viewBound.height() / 2;
        float offsetX = width;

        camera.save();
        // Factor 0 gives a camera shift of one width and no rotation; factor 1 gives no shift and
        // a -100 degree turn about x equal to the width.
        camera.translate((1 - factor) * width, 0, 0);
        camera.rotateY(-DEGREE * factor);
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(-offsetX, -offsetY);
        matrix.postTranslate(0, offsetY);

        canvas.concat(matrix);

        exitDrawable.draw(canvas, null, viewBound, null);

        canvas.restore();
    }

    @Override
    public void handleEnter(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, float timeFactor) {

        float width = viewBound.width();

        canvas.save();

        matrix.reset();

        float offsetY = viewBound.height() / 2;
        float offsetX = width;

        camera.save();
        // Mirrors the exit: timeFactor 0 gives no shift and a 100 degree turn, while timeFactor 1
        // gives a -width shift and no turn, which the post-translate by width balances so the page
        // lands in place.
        camera.translate(-width * (timeFactor), 0, 0);
        camera.rotateY((1 - timeFactor) * DEGREE);
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(0, -offsetY);
        matrix.postTranslate(offsetX, offsetY);

        canvas.concat(matrix);

        enterDrawable.draw(canvas, null, viewBound, null);

        canvas.restore();
    }

    @Override
    public Interpolator getInterpolator() {
        // Timing accelerates then decelerates instead of following the base ease-out.
        return new AccelerateDecelerateInterpolator();
    }
}
