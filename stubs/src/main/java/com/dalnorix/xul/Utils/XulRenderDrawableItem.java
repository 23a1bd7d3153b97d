// Stand-in for the UI engine (image slot of a render), written from the app's callers.
package com.dalnorix.xul.Utils;

import com.dalnorix.xul.XulWorker;

public abstract class XulRenderDrawableItem extends XulWorker.DrawableItem {
	float _roundX;
	float _roundY;

	public void setRoundRect(float rx, float ry) {
		_roundX = rx;
		_roundY = ry;
	}
}
