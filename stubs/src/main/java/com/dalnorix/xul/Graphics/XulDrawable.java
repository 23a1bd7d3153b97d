// Stand-in for the UI engine (image handle), written from the app's callers.
package com.dalnorix.xul.Graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public abstract class XulDrawable {
	String _url;
	String _key;

	public static XulDrawable fromBitmap(Bitmap bmp, String url, String key) {
		if (bmp == null) {
			return null;
		}
		XulBitmapDrawable d = new XulBitmapDrawable(bmp);
		d._url = url;
		d._key = key;
		return d;
	}

	public abstract boolean draw(Canvas canvas, Rect src, Rect dst, Paint paint);

	public abstract boolean draw(Canvas canvas, Rect src, RectF dst, Paint paint);

	public abstract int getWidth();

	public abstract int getHeight();

	public boolean isRecycled() {
		return false;
	}

	public void recycle() {
	}
}
