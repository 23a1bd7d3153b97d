/*
 * Draws a vertical cube-style transition: the leaving drawable tilts away about its top edge and
 * the entering one tilts in about its bottom edge, as progress goes from 0 to 1. Each handler
 * builds a 3D rotation with the shared Camera, copies it into the shared Matrix, moves the pivot,
 * applies it to the canvas and draws.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.dalnorix.xul.Graphics.XulDrawable;

public class VerticalCubeTransformer extends BaseTransformer {

    public static final int DEGREE = 100;                 //这个值是越大，“折叠”效果越明显

    private final Matrix matrix = new Matrix();

    private final Camera camera = new Camera();



    @Override
    public void handleExit(Canvas canvas, RectF rectSrc, XulDrawable drawable, float progress) {
        float height = rectSrc.height();

        canvas.save();
        // Reset so no transform from an earlier frame carries over.
        matrix.reset();

        float centerX = rectSrc.width() / 2;
        float centerY = height;

        // The save/restore pair puts the camera back to identity for the next call, so only the
        // matrix keeps this frame's transform.
        camera.save();
        camera.translate(0, (1 - progress) * height, 0);
        // The angle runs from 0 to -DEGREE, so it is -50 degrees at progress 0.5.
        camera.rotateX(-progress * DEGREE);
        camera.getMatrix(matrix);
        camera.restore();

        // The pivot is the horizontal centre and the top edge, measured from the origin rather
        // than rectSrc.left/top. The post-translate shifts the result down by one height.
        matrix.preTranslate(-centerX, 0);
        matrix.postTranslate(centerX, centerY);
        canvas.concat(matrix);
        drawable.draw(canvas, null, rectSrc, null);
        canvas.restore();
    }

    @Override
    public void handleEnter(Canvas canvas, RectF rectSrc, XulDrawable drawable, float progress) {
        float height = rectSrc.height();

        canvas.save();
        matrix.reset();

        float centerX = rectSrc.width() / 2;
        float centerY = height;

        camera.save();
        camera.translate(0, -progress * height, 0);
        // The angle falls from DEGREE to 0, for example 50 degrees at progress 0.5, so the page
        // ends flat.
        camera.rotateX((1 - progress) * DEGREE);
        camera.getMatrix(matrix);
        camera.restore();

        // The pivot here is the bottom edge, mirroring the top-edge hinge of the leaving page.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, 0);
        canvas.concat(matrix);
        drawable.draw(canvas, null, rectSrc, null);
        canvas.restore();
    }

    @Override
    public Interpolator getInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }

}
