/*
 * Base for one configurable view. A subclass is first bound to a XulView, then buildView fills
 * that view's binding context and common layout attributes from the layout data node before
 * calling the subclass hook. bindXulView must come before buildView, since buildView writes
 * straight into xulView. Subclasses supply onBuildView for their own props and getRender for the
 * render type used when the XulView is created.
 */
package com.dalnorix.evs.custom.base;

import com.dalnorix.evs.entity.DataId;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;

public abstract class CustomView {
	public static final String TAGID_TITLE = "title";
	/**
	 * Set by bindXulView; buildView and subclass hooks write attributes into it.
	 */
	protected XulView xulView;

	private XulDataNode attrs;

	protected void bindXulView(XulView xulView) {
		this.xulView = xulView;
	}

	protected abstract void onBuildView(XulRenderContext cxt, XulView xulView, CustomConfigs customConfigs);

	protected String getRender() {
		return "";
	}

	/**
	 * attrs must be non-null, since getChildNode is called on it before any check.
	 */
	void buildView(XulRenderContext renderCtx, XulDataNode attrs) {
		this.attrs = attrs;

		XulDataNode itemData = XulDataNode.obtainDataNode("item");

		// The action child is appended as a clone rather than the node itself; its data and type
		// attributes also form an "id" child through DataId.
		XulDataNode action = attrs.getChildNode("action");
		if (action != null) {
			action = action.makeClone();
			String data = action.getAttributeValue("data");
			String type = action.getAttributeValue("type");
			itemData.appendChild("id", new DataId(data, type).build());
			itemData.appendChild(action);
		}

		// The binding context holds only the single item node built above.
		ArrayList<XulDataNode> ctx = new ArrayList<XulDataNode>();
		ctx.add(itemData);
		xulView.setBindingCtx(ctx);
		CustomConfigs customConfigs = CustomConfigs.parse(attrs);

		// An unset prop passes "".
		xulView.setAttr(XulPropNameCache.TagId.X, customConfigs.getPropValue("x"));
		xulView.setAttr(XulPropNameCache.TagId.Y, customConfigs.getPropValue("y"));
		xulView.setAttr(XulPropNameCache.TagId.WIDTH, customConfigs.getPropValue("width"));

		xulView.setAttr(XulPropNameCache.TagId.HEIGHT, customConfigs.getPropValue("height"));
		xulView.setStyle(XulPropNameCache.TagId.PADDING, customConfigs.getPropValue("padding"));
		xulView.setStyle(XulPropNameCache.TagId.PADDING_TOP, customConfigs.getPropValue("padding-top"));
		xulView.setStyle(XulPropNameCache.TagId.PADDING_LEFT, customConfigs.getPropValue("padding-left"));
		xulView.setStyle(XulPropNameCache.TagId.PADDING_RIGHT, customConfigs.getPropValue("padding-right"));
		xulView.setStyle(XulPropNameCache.TagId.PADDING_BOTTOM, customConfigs.getPropValue("padding-bottom"));

		xulView.setAttr(TAGID_TITLE, customConfigs.getPropValue("title"));

		// The subclass hook runs last, after the binding context and the common attributes are in
		// place.
		onBuildView(renderCtx, xulView, customConfigs);
	}

	public void onCreated() {
	}

	@Override
	protected void finalize() throws Throwable {
		XulLog.d(getClass().getSimpleName(), "finalize");
		super.finalize();
	}
}
