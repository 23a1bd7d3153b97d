/*
 * Registers and implements the "area"/"absolute_layout" custom view, which adds nothing beyond the
 * base layout attributes. The same class also serves as the root wrapper made by
 * XulCustomViewFactory.createCustomUiRoot.
 */
package com.dalnorix.evs.custom.widgets;

import com.dalnorix.evs.custom.base.CustomArea;
import com.dalnorix.evs.custom.base.CustomConfigs;
import com.dalnorix.evs.custom.base.CustomView;
import com.dalnorix.evs.custom.base.XulCustomViewFactory;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

public class AbsoluteLayoutView extends CustomArea {

	public static void register() {
		XulCustomViewFactory.registerBuilder("area", "absolute_layout", new XulCustomViewFactory.ICustomViewFactory() {
			@Override
			protected CustomView createView() {
				return new AbsoluteLayoutView();
			}
		});
	}

	@Override
	protected void onBuildView(XulRenderContext cxt, XulView xulView, CustomConfigs customConfigs) {
	}

	@Override
	protected String getRender() {
		// This empty string is the render passed to createChildArea for this area.
		return "";
	}
}
