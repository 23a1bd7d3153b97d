/*
 * Holds string constants that name kinds of prefetch, one for UI actions and two for video list
 * steps.
 */
package com.dalnorix.plugin.prefetch;

public class PrefetchTypes {
	public static final String PREFETCH_UI_ACTION = "prefetch-uiAction";
	public static final String PREFETCH_VIDEO_LIST_OPEN_DETAIL = "prefetch-VideoList-openDetail";
	public static final String PREFETCH_VIDEO_LIST_SWITCH_VIDEO_LIST = "prefetch-VideoList-switchVideoList";
}
