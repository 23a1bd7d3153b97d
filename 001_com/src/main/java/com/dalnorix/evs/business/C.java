/*
 * Holds numeric codes for resource types (image 0, video 1, album 2). Each check takes either the
 * int code or its string form.
 */
package com.dalnorix.evs.business;

public class C {

	public static final class Res {

		public static final int IMAGE = 0;
		public static final int VIDEO = 1;
		public static final int ALBUM = 2;

		public static final boolean isImage(String type) {
			// Integer.valueOf throws NumberFormatException for null or non-numeric text; "0"
			// yields true here.
			return isImage(Integer.valueOf(type));
		}

		public static final boolean isImage(int type) {
			return IMAGE == type;
		}

		public static final boolean isVideo(String type) {
			return isVideo(Integer.valueOf(type));
		}

		public static final boolean isVideo(int type) {
			return VIDEO == type;
		}

		public static final boolean isAlbum(String type) {
			return isAlbum(Integer.valueOf(type));
		}

		public static final boolean isAlbum(int type) {
			return ALBUM == type;
		}
	}
}
