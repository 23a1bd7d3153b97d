/*
 * Fades the old page toward 20% opacity while the new page arrives in four quarters, each sliding
 * in diagonally from beyond its own corner. Source quarters come from the drawable's own width and
 * height, destination quarters from the bound, and every quarter reaches its place at factor 1.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.XulUtils;

public class JigsawTransformer extends BaseTransformer {

    private float exitMinAlpha = 0.2f;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void handleExit(Canvas canvas, RectF viewBound, XulDrawable exitDrawable, float factor) {
        // Alpha runs from 1 at factor 0 down to exitMinAlpha at factor 1.
        float alpha = exitMinAlpha + (1f - exitMinAlpha) * (1.0f - factor);
        mPaint.setAlpha((int) (255 * alpha));
        exitDrawable.draw(canvas, null, viewBound, mPaint);
    }

    @Override
    public void handleEnter(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, float factor) {

        float exitParam = factor;

        // 显示的图片区域
        RectF viewSrcRect = new RectF(0, 0, enterDrawable.getWidth(), enterDrawable.getHeight());
        // 要显示出的矩形
        Rect srcRect = new Rect();
        // srcRect is reused for all four quarters; each copy overwrites it before its draw.
        XulUtils.copyRect(getLtRect(viewSrcRect), srcRect);

        // 左上区域
        RectF dstRect = getLtRect(viewBound);
        // Each quarter starts one quarter-width and one quarter-height outside its place; for a
        // 1920x1080 bound at factor 0.5 the top-left quarter is shifted by (-480, -270).
        float offsetX = dstRect.width() * (exitParam - 1);
        float offSetY = dstRect.height() * (exitParam - 1);
        XulUtils.offsetRect(dstRect, offsetX, offSetY);
        enterDrawable.draw(canvas, srcRect, dstRect, null);

        // 右上区域
        XulUtils.copyRect(getRtRect(viewSrcRect), srcRect);
        dstRect = getRtRect(viewBound);
        // The top-right quarter comes from up and to the right: positive x, negative y.
        offsetX = dstRect.width() * (1 - exitParam);
        offSetY = dstRect.height() * (exitParam - 1);
        XulUtils.offsetRect(dstRect, offsetX, offSetY);
        enterDrawable.draw(canvas, srcRect, dstRect, null);

        // 左下区域
        XulUtils.copyRect(getLbRect(viewSrcRect), srcRect);
        dstRect = getLbRect(viewBound);
        offsetX = dstRect.width() * (exitParam - 1);
        // The bottom-left quarter uses negative x and positive y.
        offSetY = dstRect.height() * (1 - exitParam);
        XulUtils.offsetRect(dstRect, offsetX, offSetY);
        enterDrawable.draw(canvas, srcRect, dstRect, null);

        // 右下区域
        XulUtils.copyRect(getRbRect(viewSrcRect), srcRect);
        dstRect = getRbRect(viewBound);
        offsetX = dstRect.width() * (1 - exitParam);
        // Both offsets are positive, so the bottom-right quarter comes from below and to the
        // right.
        offSetY = dstRect.height() * (1 - exitParam);
        XulUtils.offsetRect(dstRect, offsetX, offSetY);
        enterDrawable.draw(canvas, srcRect, dstRect, null);
    }

    /**
     * The quarter helpers copy the input and cut it at its centre, so the caller's rect is left
     * unchanged.
     */
    private RectF getLtRect(RectF rectF) {
        RectF result = new RectF(rectF);
        result.right = rectF.centerX();
        result.bottom = rectF.centerY();
        return result;
    }

    private RectF getLbRect(RectF rectF) {
        RectF result = new RectF(rectF);
        result.right = rectF.centerX();
        result.top = rectF.centerY();
        return result;
    }

    private RectF getRtRect(RectF rectF) {
        RectF result = new RectF(rectF);
        result.left = rectF.centerX();
        result.bottom = rectF.centerY();
        return result;
    }

    private RectF getRbRect(RectF rectF) {
        RectF result = new RectF(rectF);
        result.left = rectF.centerX();
        result.top = rectF.centerY();
        return result;
    }
}
