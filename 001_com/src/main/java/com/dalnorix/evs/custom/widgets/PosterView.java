/*
 * Registers the "item"/"poster" custom view, created with the image render. It adds background and
 * focus classes and shows the configured image in stretch mode.
 */
package com.dalnorix.evs.custom.widgets;

import com.dalnorix.evs.custom.base.CustomConfigs;
import com.dalnorix.evs.custom.base.CustomView;
import com.dalnorix.evs.custom.base.XulCustomViewFactory;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

public class PosterView extends CustomView {
	public static void register() {
		XulCustomViewFactory.registerBuilder("item", "poster", new XulCustomViewFactory.ICustomViewFactory() {
			@Override
			protected CustomView createView() {
				return new PosterView();
			}
		});
	}

	@Override
	protected void onBuildView(XulRenderContext cxt, XulView xulView, CustomConfigs customConfigs) {
		xulView.addClass("poster-default-background");
		xulView.addClass("focus-scale");
		xulView.addClass("focus-image");
		// An unset image prop sets the image attribute to an empty string.
		xulView.setAttr(XulPropNameCache.TagId.IMAGE_2, customConfigs.getPropValue("image"));
		xulView.setAttr(XulPropNameCache.TagId.IMAGE_2_MODE, "stretch");
	}

	@Override
	protected String getRender() {
		return "image";
	}

}
