/*
 * Leaves the outgoing drawable unchanged and brings the incoming one in by fading it from
 * transparent while shrinking it about its centre from enlarged to normal size. Progress runs from
 * 0 to 1, and the enter path rescales the rectangle passed in.
 */
package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDrawable;

public class ZoomOutTransformer extends BaseTransformer {

    /**
     * This is the scale at progress 0; the page shrinks to 1x by progress 1.
     */
    private float enterMinSize = 1.3f;// 倍数 1~
    private float enterMinAlpha = 0f;// 透明度 0~1
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void handleExit(Canvas canvas, RectF rectSrc, XulDrawable drawable, float progress) {
        // The page is drawn as-is with no paint, so it neither fades nor moves.
        drawable.draw(canvas, null, rectSrc, null);
    }

    @Override
    public void handleEnter(Canvas canvas, RectF rectSrc, XulDrawable drawable, float progress) {
        // At progress 0.5 alpha is 0.5, and the int cast gives setAlpha(127).
        float alpha = enterMinAlpha + (1 - enterMinAlpha) * progress;
        mPaint.setAlpha((int) (alpha * 255));
        RectF rectDst = getDstRect(rectSrc, progress);
        drawable.draw(canvas, null, rectDst, mPaint);
    }

    private RectF getDstRect(RectF rectSrc, float progress) {
        // 缩放比例 enterMinSize~1
        float scale = (enterMinSize - 1) * (1 - progress) + 1;
        // At progress 0.5 the scale is 1.15, so a 100-wide rect becomes 115 wide around the same
        // centre.
        float width = rectSrc.width();
        float height = rectSrc.height();
        float cx = rectSrc.centerX();
        float cy = rectSrc.centerY();
        float w2 = width / 2 * scale;
        float h2 = height / 2 * scale;
        // These write back into rectSrc, which changes the caller's rectangle.
        rectSrc.left = cx - w2;
        rectSrc.right = cx + w2;
        rectSrc.top = cy - h2;
        rectSrc.bottom = cy + h2;
        return rectSrc;
    }

}
