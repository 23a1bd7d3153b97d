/*
 * Registers the "item"/"button" custom view, which is created with the label render. From its
 * config it gets text and font styles, plus focus and clickable classes.
 */
package com.dalnorix.evs.custom.widgets;

import com.dalnorix.evs.custom.base.CustomConfigs;
import com.dalnorix.evs.custom.base.CustomView;
import com.dalnorix.evs.custom.base.ParseUtils;
import com.dalnorix.evs.custom.base.XulCustomViewFactory;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

public class ButtonView extends CustomView {

	public static void register() {
		XulCustomViewFactory.registerBuilder("item", "button", new XulCustomViewFactory.ICustomViewFactory() {
			@Override
			protected CustomView createView() {
				return new ButtonView();
			}
		});
	}

	@Override
	protected void onBuildView(XulRenderContext cxt, XulView xulView, CustomConfigs customConfigs) {
		xulView.setAttr(XulPropNameCache.TagId.TEXT, customConfigs.getPropValue("text"));

		// Font props here use hyphenated names, with defaults of color FFFFFFFF and size 30.
		// Alignment becomes "0.5,0.5" when font-align is missing or names only one axis.
		xulView.setStyle(XulPropNameCache.TagId.FONT_COLOR, customConfigs.getPropValue("font-color", "FFFFFFFF"));
		xulView.setStyle(XulPropNameCache.TagId.FONT_SIZE, customConfigs.getPropValue("font-size", "30"));
		xulView.setStyle(XulPropNameCache.TagId.FONT_ALIGN, ParseUtils.parseAlign(customConfigs.getPropValue("font-align"), "0.5", "0.5"));

		// These classes are added regardless of the config values.
		xulView.addClass("focus-button");
		xulView.addClass("item_clickable");
	}

	@Override
	protected String getRender() {
		return "label";
	}
}
