/*
 * Plugin entry point whose constructor registers the common dialog behaviour, maps PAGE_ID to that
 * behaviour with a layout chosen by screen orientation, and registers the fixed_logo image render.
 * The plugin reports a fixed id, name and version.
 */
package com.dalnorix.plugin.commondialog;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugin.commondialog.render.XulFixedImageRender;
import com.dalnorix.plugins.sdk.BasePlugin;

public class Plugin extends BasePlugin {
	public static final String PLUGIN_ID = "plugin://common_dialog";
	public static final int PLUGIN_VERSION = 4;
	public static final String PLUGIN_NAME = "commondialog";

	public Plugin() {
		CommonDialogBehavior.register();
		UiManager.addUiPage(CommonDialogBehavior.PAGE_ID, getLayoutFile(), CommonDialogBehavior.NAME);
		XulFixedImageRender.register();
	}

	@Override
	public String getPluginId() {
		return PLUGIN_ID;
	}

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public int getPluginVersion() {
		return PLUGIN_VERSION;
	}

	private String getLayoutFile() {
		// Defaults to the horizontal layout, which is also kept when the orientation check throws
		// an Error.
		String LAYOUT_FILE = CommonDialogBehavior.XUL_LAYOUT_FILE;
		try {
			if (SystemUtil.isHorizontal()) {
				LAYOUT_FILE = CommonDialogBehavior.XUL_LAYOUT_FILE;
			} else {
				LAYOUT_FILE = CommonDialogBehavior.XUL_LAYOUT_FILE_V;
			}
		} catch (Error e) {
			e.printStackTrace();
		}

		return LAYOUT_FILE;
	}
}
