package com.dalnorix.plugin.ppfullscreen.transformer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.XulUtils;

/**
 * The entering page is cut into ITEM_NUM vertical strips that slide in, alternating from above and
 * below, over an exit page fading to 20% opacity.
 */
public class CardingInTransformer extends BaseTransformer {

    private static final int ITEM_NUM = 8;

    private float exitMinAlpha = 0.2f;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void handleExit(Canvas canvas, RectF viewBound, XulDrawable exitDrawable, float factor) {
        float alpha = exitMinAlpha + (1f - exitMinAlpha) * (1.0f - factor);
        mPaint.setAlpha((int) (255 * alpha));
        exitDrawable.draw(canvas, null, viewBound, mPaint);
    }

    @Override
    public void handleEnter(Canvas canvas, RectF viewBound, XulDrawable enterDrawable, float factor) {
        float exitParam = factor;

        RectF leftTopRect = new RectF(0, 0, enterDrawable.getWidth(), enterDrawable.getHeight());

        // The first strip moves with a negative offset (from above), and the sign flips for every
        // following strip.
        int offsetDirection = -1;
        // Offset shrinks from the full view height at factor 0 to 0 at factor 1.
        float offSet = viewBound.height() * (1 - exitParam);
        for (int itemIndex = 0; ; itemIndex++) {
            Rect srcRect = getRectByIndex(leftTopRect, itemIndex);
            Rect dstRect = getRectByIndex(viewBound, itemIndex);
            XulUtils.offsetRect(dstRect, 0, (int) (offsetDirection * offSet));
            enterDrawable.draw(canvas, srcRect, dstRect, null);
            // The loop ends at the strip whose right edge reaches the bound's right edge.
            if (dstRect.right >= (int) viewBound.right) {
                break;
            }
            offsetDirection *= -1;
        }
    }

    private Rect getRectByIndex(RectF rectF, int index) {

        Rect rect = new Rect();

        XulUtils.copyRect(rectF, rect);

        // Strip width is rounded; e.g. width 1920 / 8 = 240. Left counts from the bound's left in steps of width,
        // and right is clamped to rectF.right so the last strip stays inside the bound.
        int width = XulUtils.roundToInt(rectF.width() / ITEM_NUM);
        int left = rect.left + width * index;
        int right = (int) Math.min(left + width, rectF.right);

        rect.left = left;
        rect.right = right;

        return rect;
    }
}
