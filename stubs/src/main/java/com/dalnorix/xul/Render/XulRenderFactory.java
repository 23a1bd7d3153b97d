// Stand-in for the UI engine (registry of custom view renders), written from the app's callers.
package com.dalnorix.xul.Render;

import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import java.util.HashMap;

public class XulRenderFactory {
	private static final HashMap<String, RenderBuilder> _builders = new HashMap<String, RenderBuilder>();

	public static synchronized void registerBuilder(String viewKind, String type, RenderBuilder builder) {
		_builders.put(viewKind + "/" + type, builder);
	}

	/**
	 * The render registered for a view kind ("area"/"item") and type, or null when none is.
	 */
	public static XulViewRender createRender(String viewKind, String type, XulRenderContext ctx, XulView view) {
		RenderBuilder builder;
		synchronized (XulRenderFactory.class) {
			builder = _builders.get(viewKind + "/" + type);
		}
		return builder == null ? null : builder.createRender(ctx, view);
	}

	public static abstract class RenderBuilder {
		protected abstract XulViewRender createRender(XulRenderContext ctx, XulView view);
	}
}
