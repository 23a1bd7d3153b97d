// Stand-in for the UI engine (drawing context over a Canvas), written from the app's callers.
package com.dalnorix.xul.Graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.xul.XulRenderContext;

public class XulDC {
	private final XulRenderContext _ctx;
	private Canvas _canvas;

	public XulDC(XulRenderContext ctx) {
		_ctx = ctx;
	}

	public Canvas getCanvas() {
		return _canvas;
	}

	public void setCanvas(Canvas c) {
		_canvas = c;
	}

	public int save() {
		return _canvas.save();
	}

	public void restore() {
		_canvas.restore();
	}

	public void translate(int dx, int dy) {
		_canvas.translate(dx, dy);
	}

	public void clipRect(Rect r) {
		_canvas.clipRect(r);
	}

	public void clipRect(RectF r) {
		_canvas.clipRect(r);
	}

	public void drawBitmap(XulDrawable d, Rect dst, Paint p) {
		if (d != null) {
			d.draw(_canvas, null, dst, p);
		}
	}

	public void drawBitmap(XulDrawable d, RectF dst, Paint p) {
		if (d != null) {
			d.draw(_canvas, null, dst, p);
		}
	}

	public void drawCircle(float cx, float cy, float r, Paint p) {
		_canvas.drawCircle(cx, cy, r, p);
	}

	public void drawRect(Rect r, Paint p) {
		_canvas.drawRect(r, p);
	}

	public void drawRect(RectF r, Paint p) {
		_canvas.drawRect(r, p);
	}

	public void drawRoundRect(float l, float t, float r, float b, float rx, float ry, Paint p) {
		_canvas.drawRoundRect(new RectF(l, t, r, b), rx, ry, p);
	}
}
