// Stand-in for the UI engine (host of a page and its behavior: activity or dialog), written from the app's callers.
package com.dalnorix.xulapp;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dalnorix.xul.XulRenderContext;

public interface XulPresenter {
	Context xulGetContext();

	Bundle xulGetBehaviorParams();

	FrameLayout xulGetRenderContextView();

	XulRenderContext xulGetRenderContext();

	String xulGetCurBehaviorName();

	String xulGetCurLayoutFile();

	String xulGetCurPageId();

	String xulGetIntentLayoutFile();

	String xulGetIntentPageId();

	boolean xulDefaultDispatchKeyEvent(KeyEvent e);

	boolean xulDefaultDispatchTouchEvent(MotionEvent e);

	boolean xulIsAlive();

	void xulDestroy();

	void xulLoadLayoutFile(String file);
}
