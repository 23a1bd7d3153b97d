/*
 * Fades the leaving drawable and grows the entering one from its centre as progress goes from 0 to
 * 1. The exit path changes only the paint alpha, and the enter path changes only the rectangle,
 * drawing with no paint.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDrawable;

public class ZoomInTransformer extends BaseTransformer {

    /**
     * This is the floor of the exit fade: at progress 1 the page stays at 20% opacity.
     */
    private float exitMinAlpha = 0.2f;// 透明度 0~1
    /**
     * This is the scale of the entering page at progress 0.
     */
    private float enterMinSize = 0.2f;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    @Override
    public void handleExit(Canvas canvas, RectF rectSrc, XulDrawable drawable, float progress) {
        // Alpha falls linearly from 1 to exitMinAlpha, so at progress 0.5 it is 0.6, which gives
        // setAlpha(153).
        float alpha = exitMinAlpha + (1 - exitMinAlpha) * (1 - progress);
        mPaint.setAlpha((int) (alpha * 255));
        drawable.draw(canvas, null, rectSrc, mPaint);
    }

    @Override
    public void handleEnter(Canvas canvas, RectF rectSrc, XulDrawable drawable, float progress) {
        // The caller's rectSrc is rescaled in place by this call.
        RectF rectDst = getDstRect(rectSrc, progress);
        drawable.draw(canvas, null, rectDst, null);
    }

    /**
     * 以中心缩放 rectSrc（直接修改并返回 rectSrc）
     * @param progress 0~1
     */
    private RectF getDstRect(RectF rectSrc, float progress) {
        // 缩放比例 enterMinSize~1
        float scale = enterMinSize + (1 - enterMinSize) * progress;
        // At progress 0.5 the scale is 0.6, so a 100x50 rect becomes 60x30 around the same centre.
        float width = rectSrc.width();
        float height = rectSrc.height();
        float cx = rectSrc.centerX();
        float cy = rectSrc.centerY();
        float w2 = width / 2 * scale;
        float h2 = height / 2 * scale;
        rectSrc.left = cx - w2;
        rectSrc.right = cx + w2;
        rectSrc.top = cy - h2;
        rectSrc.bottom = cy + h2;
        return rectSrc;
    }
}
