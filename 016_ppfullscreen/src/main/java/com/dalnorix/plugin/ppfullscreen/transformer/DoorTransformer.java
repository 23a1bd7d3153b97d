/*
 * Opens the old page like a pair of doors over a new page that grows from the centre. transform is
 * overridden to draw the entering page first, so the two rotated halves of the exiting page cover
 * it. The shared Camera and Matrix are rebuilt for each half, and canvas save/restore keeps each
 * half's transform from reaching the next draw.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.XulUtils;

public class DoorTransformer extends BaseTransformer {

    private static final int DEGREE = 95;

    // delegate for drawing
    private final Matrix matrix = new Matrix();
    private final Camera camera = new Camera();

    private float enterMinSize = 0.2f;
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

        canvas.save();

        matrix.reset();

        float offsetY = viewBound.height() / 2;
        float offsetX = width;

        camera.save();
        // The left half turns about the vertical line at x 0, half the bound's height down,
        // reaching 95 degrees at factor 1; camera save/restore keeps rotations from piling up
        // between frames.
        camera.rotateY(DEGREE * factor);
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(0, -offsetY);
        matrix.postTranslate(0, offsetY);

        canvas.concat(matrix);

        RectF viewSrcRect = new RectF(0, 0, exitDrawable.getWidth(), exitDrawable.getHeight());
        exitDrawable.draw(canvas, getLeftRect(viewSrcRect), getLeftRect(viewBound), null);

        canvas.restore();

        canvas.save();

        matrix.reset();


        camera.save();
        camera.rotateY(-DEGREE * factor);
        camera.getMatrix(matrix);
        camera.restore();

        // The right half pivots at x equal to the bound's width and turns the opposite way, so the
        // two halves swing apart.
        matrix.preTranslate(-offsetX, -offsetY);
        matrix.postTranslate(offsetX, offsetY);

        canvas.concat(matrix);

        exitDrawable.draw(canvas, getRightRect(viewSrcRect), getRightRect(viewBound), null);

        canvas.restore();
    }

    @Override
    public void handleEnter(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, float timeFactor) {

        RectF dstRect = getDstRect(viewBound, timeFactor);

        enterDrawable.draw(canvas, null, dstRect, null);
    }

    /**
     * Scales the bound about its centre, in place, from enterMinSize up to full size: at
     * timeFactor 0.5 the size factor is 0.6, so a 1920-wide bound becomes 1152 wide.
     */
    private RectF getDstRect(RectF viewBound, float timeFactor) {
        //计算缩放区域参数

        float sizeFactor = enterMinSize + (1.0f - enterMinSize) * timeFactor;

        float width = viewBound.width();
        float height = viewBound.height();
        float centerX = viewBound.centerX();
        float centerY = viewBound.centerY();
        float offsetX = width / 2 * sizeFactor;
        float offsetY = height / 2 * sizeFactor;

        viewBound.left = centerX - offsetX;
        viewBound.right = centerX + offsetX;
        viewBound.top = centerY - offsetY;
        viewBound.bottom = centerY + offsetY;

        return viewBound;
    }

    private Rect getLeftRect(RectF rectF) {

        Rect rect = new Rect();

        XulUtils.copyRect(rectF, rect);
        // The half width is truncated; for a rect from 0 to 1001 the left half ends at 500.
        rect.right = (int) (rect.left + rectF.width() / 2);

        return rect;
    }

    private Rect getRightRect(RectF rectF) {

        Rect rect = new Rect();

        XulUtils.copyRect(rectF, rect);
        // Measured back from the right edge, so for a rect from 0 to 1001 the right half spans 500
        // to 1001 and takes the extra pixel.
        rect.left = (int) (rect.right - rectF.width() / 2);

        return rect;
    }

    @Override
    public Interpolator getInterpolator() {
        // Decelerating timing replaces the base ease-out curve.
        return new DecelerateInterpolator();
    }
}
