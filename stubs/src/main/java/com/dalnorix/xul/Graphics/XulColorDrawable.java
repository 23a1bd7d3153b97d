// Stand-in for the UI engine (solid colour image), written from the app's callers.
package com.dalnorix.xul.Graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class XulColorDrawable extends XulDrawable {
	private final int _color;
	private final int _width;
	private final int _height;

	public XulColorDrawable(int argb, int width, int height) {
		_color = argb;
		_width = width;
		_height = height;
	}

	@Override
	public boolean draw(Canvas canvas, Rect src, Rect dst, Paint paint) {
		return draw(canvas, src, new RectF(dst), paint);
	}

	@Override
	public boolean draw(Canvas canvas, Rect src, RectF dst, Paint paint) {
		Paint p = new Paint();
		p.setColor(_color);
		canvas.drawRect(dst, p);
		return true;
	}

	@Override
	public int getWidth() {
		return _width;
	}

	@Override
	public int getHeight() {
		return _height;
	}
}
