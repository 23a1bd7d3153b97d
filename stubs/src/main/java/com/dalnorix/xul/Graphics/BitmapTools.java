// Stand-in for the UI engine (bitmap helpers), written from the app's callers.
package com.dalnorix.xul.Graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapTools {
	public static Bitmap decodeFile(String path, Bitmap.Config cfg, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxWidth, maxHeight);
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = cfg;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static int sampleSize(int w, int h, int maxWidth, int maxHeight) {
		int sample = 1;
		while (maxWidth > 0 && maxHeight > 0 && (w / (sample * 2) >= maxWidth && h / (sample * 2) >= maxHeight)) {
			sample *= 2;
		}
		return sample;
	}
}
