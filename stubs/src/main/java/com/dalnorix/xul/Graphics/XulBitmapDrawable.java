// Stand-in for the UI engine (bitmap image handle), written from the app's callers.
package com.dalnorix.xul.Graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class XulBitmapDrawable extends XulDrawable {
	private Bitmap _bmp;
	private boolean _recycled;

	XulBitmapDrawable(Bitmap bmp) {
		_bmp = bmp;
	}

	/**
	 * Takes the bitmap out of the drawable for the caller to reuse or recycle; null if it is already recycled.
	 */
	public static Bitmap detachBitmap(XulBitmapDrawable d) {
		Bitmap bmp = d._bmp;
		d._bmp = null;
		return bmp == null || bmp.isRecycled() ? null : bmp;
	}

	@Override
	public boolean draw(Canvas canvas, Rect src, Rect dst, Paint paint) {
		if (isRecycled()) {
			return false;
		}
		canvas.drawBitmap(_bmp, src, dst, paint);
		return true;
	}

	@Override
	public boolean draw(Canvas canvas, Rect src, RectF dst, Paint paint) {
		if (isRecycled()) {
			return false;
		}
		canvas.drawBitmap(_bmp, src, dst, paint);
		return true;
	}

	@Override
	public int getWidth() {
		return _bmp == null ? 0 : _bmp.getWidth();
	}

	@Override
	public int getHeight() {
		return _bmp == null ? 0 : _bmp.getHeight();
	}

	@Override
	public boolean isRecycled() {
		return _recycled || _bmp == null || _bmp.isRecycled();
	}

	/**
	 * Releases the drawable (it draws no more); its bitmap stays valid for detachBitmap, as the renders expect.
	 */
	@Override
	public void recycle() {
		_recycled = true;
	}
}
