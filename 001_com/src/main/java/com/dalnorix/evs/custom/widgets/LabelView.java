/*
 * Registers the "item"/"label" custom view, created with the label render, and applies text and
 * font styles from its config.
 */
package com.dalnorix.evs.custom.widgets;

import com.dalnorix.evs.custom.base.CustomConfigs;
import com.dalnorix.evs.custom.base.CustomView;
import com.dalnorix.evs.custom.base.ParseUtils;
import com.dalnorix.evs.custom.base.XulCustomViewFactory;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

public class LabelView extends CustomView {

	public static void register() {
		XulCustomViewFactory.registerBuilder("item", "label", new XulCustomViewFactory.ICustomViewFactory() {
			@Override
			protected CustomView createView() {
				return new LabelView();
			}
		});
	}

	@Override
	protected void onBuildView(XulRenderContext cxt, XulView xulView, CustomConfigs customConfigs) {
		xulView.setAttr(XulPropNameCache.TagId.TEXT, customConfigs.getPropValue("text"));

		// Font props here use underscored names (font_color, font_size, font_align). An unset or
		// one-axis align defaults to "0,0.5": left edge, vertically centred.
		xulView.setStyle(XulPropNameCache.TagId.FONT_COLOR, customConfigs.getPropValue("font_color", "FFFFFFFF"));
		xulView.setStyle(XulPropNameCache.TagId.FONT_SIZE, customConfigs.getPropValue("font_size", "30"));
		xulView.setStyle(XulPropNameCache.TagId.FONT_ALIGN, ParseUtils.parseAlign(customConfigs.getPropValue("font_align"), "0", "0.5"));
	}

	@Override
	protected String getRender() {
		return "label";
	}
}
