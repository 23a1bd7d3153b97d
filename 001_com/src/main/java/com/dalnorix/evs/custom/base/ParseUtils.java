/*
 * Turns an align string of '|'-separated keywords into an "x,y" pair of fractions, falling back to
 * the defaults when either axis is left unset.
 */
package com.dalnorix.evs.custom.base;

import android.text.TextUtils;

public class ParseUtils {
	/*
	* font_align="center"
	* font_align="left|vertical_center"
	* */
	public static String parseAlign(String align, String defaultX, String defaultY) {
		if (TextUtils.isEmpty(align)) {
			return defaultX + "," + defaultY;
		}

		String x = "";
		String y = "";
		String[] aryAlign = align.split("\\|");
		for (String a : aryAlign) {
			switch (a) {
				case "left":
					x = "0";
					break;
				case "top":
					y = "0";
					break;
				case "right":
					x = "1";
					break;
				case "bottom":
					y = "1";
					break;
				case "horizontal_center":
					x = "0.5";
					break;
				case "vertical_center":
					y = "0.5";
					break;
				case "center":
					x = "0.5";
					y = "0.5";
					break;
			}
		}

		// "left|vertical_center" gives "0,0.5", but "left" alone sets no y and returns the
		// defaults. Unknown words are ignored, and a later word overrides an earlier one on the
		// same axis.
		if (TextUtils.isEmpty(x) || TextUtils.isEmpty(y)) {
			return defaultX + "," + defaultY;
		}

		return x + "," + y;
	}
}
