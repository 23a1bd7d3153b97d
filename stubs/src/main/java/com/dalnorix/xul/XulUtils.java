// Stand-in for the UI engine (static helpers), written from the app's callers.
package com.dalnorix.xul;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;

public class XulUtils {
	public static long timestamp() {
		return SystemClock.uptimeMillis();
	}

	public static long timestamp_us() {
		return System.nanoTime() / 1000;
	}

	public static String calMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static int roundToInt(double v) {
		return (int) Math.round(v);
	}

	public static int roundToInt(float v) {
		return Math.round(v);
	}

	public static int tryParseInt(String s) {
		return tryParseInt(s, 0);
	}

	public static int tryParseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long tryParseLong(String s) {
		return tryParseLong(s, 0);
	}

	public static long tryParseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static float tryParseFloat(String s, float def) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Hex number with or without "#" or "0x"; six digits get an opaque alpha.
	 */
	public static long tryParseHex(String s, long def) {
		try {
			String v = s.trim();
			if (v.startsWith("#")) {
				v = v.substring(1);
			} else if (v.startsWith("0x") || v.startsWith("0X")) {
				v = v.substring(2);
			}
			long val = Long.parseLong(v, 16);
			return v.length() == 6 ? (val | 0xFF000000L) : val;
		} catch (Exception e) {
			return def;
		}
	}

	public static int calRectWidth(Rect r) {
		return r.right - r.left;
	}

	public static float calRectWidth(RectF r) {
		return r.right - r.left;
	}

	public static int calRectHeight(Rect r) {
		return r.bottom - r.top;
	}

	public static float calRectHeight(RectF r) {
		return r.bottom - r.top;
	}

	public static void copyRect(Rect src, RectF dst) {
		dst.set(src.left, src.top, src.right, src.bottom);
	}

	public static void copyRect(RectF src, Rect dst) {
		dst.set(Math.round(src.left), Math.round(src.top), Math.round(src.right), Math.round(src.bottom));
	}

	public static void copyRect(RectF src, RectF dst) {
		dst.set(src);
	}

	public static void offsetRect(Rect r, int dx, int dy) {
		r.offset(dx, dy);
	}

	public static void offsetRect(RectF r, float dx, float dy) {
		r.offset(dx, dy);
	}

	/**
	 * In-place box blur over ARGB pixels (4 bytes each), horizontal then vertical.
	 */
	public static void doBlurOnBuffer(ByteBuffer buf, int w, int h, int radius) {
		if (w <= 0 || h <= 0 || radius <= 0) {
			return;
		}
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			px[i] = buf.getInt(i * 4);
		}
		int[] tmp = new int[px.length];
		blurPass(px, tmp, w, h, radius, 1, w);
		blurPass(tmp, px, h, w, radius, w, 1);
		for (int i = 0; i < px.length; i++) {
			buf.putInt(i * 4, px[i]);
		}
	}

	private static void blurPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < len; i++) {
				int[] sum = new int[4];
				int n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
					int p = in[base + k * step];
					for (int c = 0; c < 4; c++) {
						sum[c] += (p >>> (c * 8)) & 0xFF;
					}
					n++;
				}
				int v = 0;
				for (int c = 0; c < 4; c++) {
					v |= (sum[c] / n) << (c * 8);
				}
				out[base + i * step] = v;
			}
		}
	}

	public static class ticketMarker {
		private final String _tag;
		private final boolean _nano;
		private long _last;
		private final ArrayList<String> _marks = new ArrayList<String>();

		public ticketMarker(String tag, boolean nanoSecond) {
			_tag = tag;
			_nano = nanoSecond;
		}

		private long now() {
			return _nano ? System.nanoTime() : SystemClock.uptimeMillis();
		}

		public void mark() {
			_marks.clear();
			_last = now();
		}

		public void mark(String label) {
			long t = now();
			_marks.add(label + ":" + (t - _last));
			_last = t;
		}

		@Override
		public String toString() {
			return _tag + _marks;
		}
	}
}
