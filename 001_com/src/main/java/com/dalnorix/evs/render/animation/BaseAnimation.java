/*
 * Base for animated drawables that hold one bitmap drawable and its size and hand animation
 * drawing to a single subclass hook. The plain draw overloads draw nothing; animation goes through
 * drawAnimation, which converts float rects into a reused integer rect before calling drawAnim.
 */
package com.dalnorix.evs.render.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulAnimationDrawable;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Render.Drawer.XulAnimationDrawer;
import com.dalnorix.xul.XulUtils;

public abstract class BaseAnimation extends XulAnimationDrawable {
    public XulDrawable bitmap = null;

    private XulAnimationDrawer drawer;
    private float width;
    private float height;

    /**
     * Reused for every float-rect call so no rect is allocated per frame.
     */
    private Rect rect = new Rect();

    protected void setBitmap(XulDrawable bitmap, float w, float h) {
        // The size is only stored with a different drawable; passing the same drawable again keeps
        // the earlier width and height.
        if (this.bitmap != bitmap) {
            this.bitmap = bitmap;
            this.width = w;
            this.height = h;
        }
    }

    @Override
    public boolean draw(Canvas canvas, Rect clipping, Rect dst, Paint paint) {
        return false;
    }

    @Override
    public boolean draw(Canvas canvas, Rect clipping, RectF dst, Paint paint) {
        return false;
    }

    @Override
    public int getHeight() {
        // Width and height are kept as floats and truncated to whole pixels here.
        return (int) height;
    }

    @Override
    public int getWidth() {
        return (int) width;
    }

    public void replace(XulDrawable drawable, float w, float h) {
        setBitmap(drawable, w, h);
    }

    public void setDrawer(XulAnimationDrawer drawer) {
        this.drawer = drawer;
    }

    public XulAnimationDrawer getDrawer() {
        return this.drawer;
    }


    @Override
    public boolean drawAnimation(AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint paint) {
        return drawAnim(ctx, dc, dst, paint);
    }

    @Override
    public boolean drawAnimation(AnimationDrawingContext ctx, XulDC dc, RectF dst, Paint paint) {
        XulUtils.copyRect(dst, rect);
        return drawAnim(ctx, dc, rect, paint);
    }


    protected abstract boolean drawAnim(AnimationDrawingContext ctx, XulDC dc, Rect dst, Paint paint);

}
