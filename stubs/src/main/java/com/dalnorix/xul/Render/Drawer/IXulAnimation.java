// Stand-in for the UI engine (animation driven by a render), written from the app's callers.
package com.dalnorix.xul.Render.Drawer;

public interface IXulAnimation {
	boolean updateAnimation(long timestamp);

	boolean isRunning();

	void startAnimation();

	void stopAnimation();
}
