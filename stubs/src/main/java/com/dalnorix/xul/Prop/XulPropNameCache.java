// Stand-in for the UI engine (ids of well-known attr/style names), written from the app's callers.
package com.dalnorix.xul.Prop;

public class XulPropNameCache {
	private static final String[] NAMES = {null, "text", "component", "img.0", "img.1.visible", "img.2", "img.2.mode",
			"background-image", "font-align", "font-color", "font-size", "height", "width", "x", "y", "indicator",
			"indicator-align", "indicator-gap", "indicator-style", "padding", "padding-left", "padding-top",
			"padding-right", "padding-bottom"};

	public static String id2Name(int tagId) {
		return tagId > 0 && tagId < NAMES.length ? NAMES[tagId] : null;
	}

	public static class TagId {
		public static final int TEXT = 1;
		public static final int COMPONENT = 2;
		public static final int IMAGE_0 = 3;
		public static final int IMAGE_1_VISIBLE = 4;
		public static final int IMAGE_2 = 5;
		public static final int IMAGE_2_MODE = 6;
		public static final int BACKGROUND_IMAGE = 7;
		public static final int FONT_ALIGN = 8;
		public static final int FONT_COLOR = 9;
		public static final int FONT_SIZE = 10;
		public static final int HEIGHT = 11;
		public static final int WIDTH = 12;
		public static final int X = 13;
		public static final int Y = 14;
		public static final int INDICATOR = 15;
		public static final int INDICATOR_ALIGN = 16;
		public static final int INDICATOR_GAP = 17;
		public static final int INDICATOR_STYLE = 18;
		public static final int PADDING = 19;
		public static final int PADDING_LEFT = 20;
		public static final int PADDING_TOP = 21;
		public static final int PADDING_RIGHT = 22;
		public static final int PADDING_BOTTOM = 23;
	}
}
