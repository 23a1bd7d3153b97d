// Stand-in for the UI engine's Activity hosting one page and its behavior, written from the app's callers.
package com.dalnorix.xulapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

import java.io.InputStream;

public class XulBaseActivity extends Activity implements XulPresenter {
	protected XulUiBehavior _xulBehavior;
	private String _intentPageId;
	private String _intentLayoutFile;
	private Bundle _behaviorParams;
	private String _curPageId;
	private String _curLayoutFile;
	private String _curBehaviorName;
	private XulRenderContext _xulRenderContext;
	private FrameLayout _xulView;
	private FrameLayout _rootView;
	private boolean _destroyed;

	/**
	 * Reads the page extras, then: behavior, layout file, page (each a hook CommonActivity
	 * overrides); the behavior gets the render context before the page reports ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		_intentPageId = intent.getStringExtra("xul_page_id");
		_intentLayoutFile = intent.getStringExtra("xul_layout_file");
		_behaviorParams = intent.getBundleExtra("xul_behavior_params");
		xulOnInitXulBehavior(intent.getStringExtra("xul_page_behavior"));
		xulOnLoadLayoutFile(_intentLayoutFile);
		xulCreatePage(_intentPageId);
	}

	protected void xulOnInitXulBehavior(String behaviorName) {
		_curBehaviorName = behaviorName;
		_xulBehavior = XulBehaviorManager.obtainBehavior(behaviorName, this);
	}

	protected void xulOnLoadLayoutFile(String file) {
		if (_xulBehavior != null) {
			_xulBehavior.xulLoadLayoutFile(file);
		} else {
			xulLoadLayoutFile(file);
		}
	}

	protected void xulCreatePage(String pageId) {
		_curPageId = pageId;
		_xulView = new FrameLayout(this);
		_rootView = new FrameLayout(this);
		_xulRenderContext = XulManager.createXulRender(pageId, new XulRenderContext.IXulRenderHandler() {
			private final Handler _handler = new Handler(Looper.getMainLooper());

			@Override
			public void invalidate(Rect rc) {
				_xulView.postInvalidate();
			}

			@Override
			public void uiRun(Runnable r) {
				_handler.post(r);
			}

			@Override
			public void uiRun(Runnable r, int delayMs) {
				_handler.postDelayed(r, delayMs);
			}

			@Override
			public void onDoAction(XulView view, String action, String type, String command, Object userdata) {
				if (_xulBehavior != null) {
					_xulBehavior.xulDoAction(view, action, type, command, userdata);
				}
			}

			@Override
			public IXulExternalView createExternalView(String cls, int x, int y, int w, int h, XulView view) {
				return xulCreateExternalView(cls, x, y, w, h, view);
			}

			@Override
			public String resolve(XulWorker.DownloadItem item, String path) {
				return _xulBehavior == null ? null : _xulBehavior.xulResolvePath(item, path);
			}

			@Override
			public InputStream getAssets(XulWorker.DownloadItem item, String path) {
				return _xulBehavior == null ? null : _xulBehavior.xulGetAssets(item, path);
			}

			@Override
			public InputStream getAppData(XulWorker.DownloadItem item, String path) {
				return _xulBehavior == null ? null : _xulBehavior.xulGetAppData(item, path);
			}

			@Override
			public InputStream getSdcardData(XulWorker.DownloadItem item, String path) {
				return null;
			}

			@Override
			public void onRenderIsReady() {
				if (_xulBehavior != null) {
					_xulBehavior.xulOnRenderIsReady();
				}
			}

			@Override
			public void onRenderEvent(int eventId, int p1, int p2, Object data) {
				if (_xulBehavior != null) {
					_xulBehavior.xulOnRenderEvent(eventId, p1, p2, data);
				}
			}
		});
		View view = _xulBehavior == null ? _xulView : _xulBehavior.initRenderContextView(_xulView);
		_rootView.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		setContentView(_rootView);
		if (_xulBehavior != null) {
			_xulBehavior.xulOnRenderCreated();
		}
	}

	public IXulExternalView xulCreateExternalView(String cls, int x, int y, int w, int h, XulView view) {
		return _xulBehavior == null ? null : _xulBehavior.xulCreateExternalView(cls, x, y, w, h, view);
	}

	public View xulGetRootView() {
		return _rootView;
	}

	/**
	 * Host hook: the page's behavior (null when none was found under its name).
	 */
	public XulUiBehavior xulGetBehavior() {
		return _xulBehavior;
	}

	public boolean xulOnBackPressed() {
		return _xulBehavior != null && _xulBehavior.xulOnBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (!xulOnBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = _xulBehavior != null ? _xulBehavior.xulOnDispatchKeyEvent(event)
				: _xulRenderContext != null && _xulRenderContext.onKeyEvent(event);
		return handled || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = _xulBehavior != null ? _xulBehavior.xulOnDispatchTouchEvent(event)
				: _xulRenderContext != null && _xulRenderContext.onMotionEvent(event);
		return handled || super.dispatchTouchEvent(event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (_xulBehavior != null) {
			_xulBehavior.xulOnStart();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (_xulBehavior != null) {
			_xulBehavior.xulOnRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_xulBehavior != null) {
			_xulBehavior.xulOnResume();
		}
		if (_xulRenderContext != null) {
			_xulRenderContext.suspend(false);
		}
	}

	@Override
	protected void onPause() {
		if (_xulBehavior != null) {
			_xulBehavior.xulOnPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (_xulBehavior != null) {
			_xulBehavior.xulOnStop();
		}
		if (_xulRenderContext != null) {
			_xulRenderContext.suspend(true);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		_destroyed = true;
		if (_xulBehavior != null) {
			_xulBehavior.xulOnDestroy();
		}
		if (_xulRenderContext != null) {
			_xulRenderContext.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public Context xulGetContext() {
		return this;
	}

	@Override
	public Bundle xulGetBehaviorParams() {
		return _behaviorParams;
	}

	@Override
	public FrameLayout xulGetRenderContextView() {
		return _xulView;
	}

	@Override
	public XulRenderContext xulGetRenderContext() {
		return _xulRenderContext;
	}

	@Override
	public String xulGetCurBehaviorName() {
		return _curBehaviorName;
	}

	@Override
	public String xulGetCurLayoutFile() {
		return _curLayoutFile;
	}

	@Override
	public String xulGetCurPageId() {
		return _curPageId;
	}

	@Override
	public String xulGetIntentLayoutFile() {
		return _intentLayoutFile;
	}

	@Override
	public String xulGetIntentPageId() {
		return _intentPageId;
	}

	@Override
	public boolean xulDefaultDispatchKeyEvent(KeyEvent e) {
		return super.dispatchKeyEvent(e);
	}

	@Override
	public boolean xulDefaultDispatchTouchEvent(MotionEvent e) {
		return super.dispatchTouchEvent(e);
	}

	@Override
	public boolean xulIsAlive() {
		return !_destroyed && !isFinishing();
	}

	@Override
	public void xulDestroy() {
		finish();
	}

	/**
	 * Loads the file unless one at that path is already loaded; the name is kept even when empty.
	 */
	@Override
	public void xulLoadLayoutFile(String file) {
		_curLayoutFile = file;
		if (TextUtils.isEmpty(file) || XulManager.isXulLoaded(file)) {
			return;
		}
		XulApplication.getAppInstance().xulLoadLayouts(file);
	}
}
