// Stand-in for the UI engine (leaf view), written from the app's callers.
package com.dalnorix.xul;

public class XulItem extends XulView {
	XulItem(XulRenderContext ctx) {
		super(ctx);
	}
}
