// Stand-in for the UI engine (parsed attr/style values), written from the app's callers.
package com.dalnorix.xul.Utils;

import com.dalnorix.xul.XulUtils;

public class XulPropParser {
	/**
	 * The parsed form depends on the name only: padding/margin, padding-x/margin-x, font-size,
	 * font-color, border, indicator, *-align; anything else stays a String.
	 */
	public static Object parse(String name, String value) {
		if (value == null) {
			return null;
		}
		String[] parts = value.split(",");
		if ("padding".equals(name) || "margin".equals(name)) {
			xulParsedProp_PaddingMargin pm = new xulParsedProp_PaddingMargin();
			if (parts.length == 1) {
				pm.left = pm.top = pm.right = pm.bottom = XulUtils.tryParseInt(parts[0].trim());
			} else {
				pm.left = XulUtils.tryParseInt(parts[0].trim());
				pm.top = parts.length > 1 ? XulUtils.tryParseInt(parts[1].trim()) : 0;
				pm.right = parts.length > 2 ? XulUtils.tryParseInt(parts[2].trim()) : 0;
				pm.bottom = parts.length > 3 ? XulUtils.tryParseInt(parts[3].trim()) : 0;
			}
			return pm;
		}
		if (name.startsWith("padding-") || name.startsWith("margin-")) {
			xulParsedStyle_PaddingMarginVal v = new xulParsedStyle_PaddingMarginVal();
			v.val = XulUtils.tryParseInt(value.trim());
			return v;
		}
		if ("font-size".equals(name)) {
			xulParsedStyle_FontSize v = new xulParsedStyle_FontSize();
			v.val = XulUtils.tryParseFloat(value.trim(), 0);
			return v;
		}
		if ("font-color".equals(name)) {
			xulParsedStyle_FontColor v = new xulParsedStyle_FontColor();
			v.val = (int) XulUtils.tryParseHex(value.trim(), 0xFF000000L);
			return v;
		}
		if ("border".equals(name)) {
			xulParsedStyle_Border v = new xulParsedStyle_Border();
			v.xRadius = parts.length > 2 ? XulUtils.tryParseFloat(parts[2].trim(), 0) : 0;
			v.yRadius = parts.length > 3 ? XulUtils.tryParseFloat(parts[3].trim(), v.xRadius) : v.xRadius;
			return v;
		}
		if ("indicator".equals(name)) {
			xulParsedProp_booleanValue v = new xulParsedProp_booleanValue();
			v.val = "true".equalsIgnoreCase(value.trim()) || "enabled".equalsIgnoreCase(value.trim());
			return v;
		}
		if (name.endsWith("-align")) {
			xulParsedProp_FloatArray v = new xulParsedProp_FloatArray();
			v.vals = new float[parts.length];
			for (int i = 0; i < parts.length; i++) {
				v.vals[i] = XulUtils.tryParseFloat(parts[i].trim(), 0);
			}
			return v;
		}
		return value;
	}

	public static class xulParsedProp_FloatArray {
		float[] vals;

		public float tryGetVal(int idx, float def) {
			return vals != null && idx >= 0 && idx < vals.length ? vals[idx] : def;
		}
	}

	public static class xulParsedProp_PaddingMargin {
		public int left;
		public int top;
		public int right;
		public int bottom;
	}

	public static class xulParsedProp_booleanValue {
		public boolean val;
	}

	public static class xulParsedStyle_Border {
		public float xRadius;
		public float yRadius;
	}

	public static class xulParsedStyle_FontColor {
		public int val;
	}

	public static class xulParsedStyle_FontSize {
		public float val;
	}

	public static class xulParsedStyle_PaddingMarginVal {
		public int val;
	}
}
