/*
 * Hosts a Xul-rendered page inside a dialog. Construction obtains a behavior by name, loads the
 * layout file (through the behavior when one exists), builds the drawing view and render context,
 * and can capture a blurred snapshot of the owner activity. Input, actions, render events and
 * asset lookups are forwarded to the current behavior, falling back to the render context or to
 * null when there is none. show() registers with the message center and resumes rendering.
 * onStop() releases the behavior and render context, and dismiss() unregisters and removes the
 * blur window.
 */
package com.dalnorix.plugins.app.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dalnorix.evs.R;
import com.dalnorix.plugins.app.dialog.DialogCustomEvent;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.debug.XulDebugMonitor;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class XulBaseDialog extends Dialog implements XulPresenter {
	/**
	 * Bundle key under which xulGetBehaviorParams stores the ext info node.
	 */
	public static final String XPARAM_DIALOG_PARAMS = "xul_dialog_params";
	public static final int DIALOG_THEME = R.style.dialogNoTitle;
	/**
	 * Taken from getClass(), so log lines carry the concrete subclass name.
	 */
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Created in initXul and set to null in xulOnStop, after which the draw and input paths take
	 * their fallback branches.
	 */
	protected XulRenderContext _xulRenderContext = null;
	private FrameLayout _xulView = null;
	private View _xulDrawingView = null;
	private boolean _xulHandleKeyEvent = false;
	private Context context = null;
	private String _behaviorName;
	private String _layoutFile;
	/**
	 * Set in initXul from the layout's blur-bkg attribute and read by _doBlurBkg, which init runs
	 * after initXul.
	 */
	private boolean _blurBkg = false;
	/**
	 * A separate full-screen view added to the owner activity's window manager: hidden at
	 * creation, shown in show(), hidden in hide(), removed in _destroyBlurView.
	 */
	private View _xulBlurView = null;
	private Paint _clipPaint;
	/**
	 * Non-null only when the layout border has both radii above 1; its presence turns on layer
	 * clipping in the drawing view.
	 */
	private Path _clipPath = null;
	private String _pageId = null;
	private String _curLayoutFileName;
	private final XulDebugMonitor _dbgMonitor;
	private XulUiBehavior currentBehavior;
	private String currentBehaviorName;
	/**
	 * Set once the window detaches, which makes xulIsAlive return false.
	 */
	private boolean destory;
	/**
	 * Set after construction through setExtInfo, so it is still null while init runs.
	 */
	private XulDataNode mExtInfo;

	public XulBaseDialog(Context context, String pageId, String behavior, String file) {
		this(context, pageId, behavior, file, DIALOG_THEME);
	}

	/**
	 * The context is cast to Activity in init, so anything other than an Activity fails there with
	 * a ClassCastException.
	 */
	public XulBaseDialog(Context context, String pageId, String behavior, String file, int theme) {
		super(context, theme);
		this.context = context;
		_dbgMonitor = XulDebugServer.getMonitor();
		_behaviorName = behavior;
		_layoutFile = file;
		init(pageId);
	}

	/**
	 * The behavior is obtained first so layout loading can be delegated to it; initXul must come
	 * before _doBlurBkg because it sets _blurBkg.
	 */
	private void init(String pageId) {
		setOwnerActivity((Activity) context);

		xulPreCreate();

		xulOnInitXulBehavior(_behaviorName);

		xulOnLoadLayoutFile(_layoutFile);
		initXul(pageId, true);
		_doBlurBkg();

		if (_dbgMonitor != null) {
			_dbgMonitor.onPageCreate(this);
		}
		xulOnRenderCreated();
	}

	protected void xulOnRenderCreated() {
		if (currentBehavior != null) {
			currentBehavior.xulOnRenderCreated();
		}
	}

	private void xulOnLoadLayoutFile(String layoutFile) {
		if (currentBehavior != null) {
			currentBehavior.xulLoadLayoutFile(layoutFile);
		} else {
			xulLoadLayoutFile(layoutFile);
		}
	}

	/**
	 * The result may be null; every forwarding method checks currentBehavior before use.
	 */
	private void xulOnInitXulBehavior(String behaviorName) {
		currentBehaviorName = behaviorName;
		currentBehavior = XulBehaviorManager.obtainBehavior(behaviorName, this);
	}

	private void xulPreCreate() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch, trackball and generic motion events share one hook, and platform handling runs
		// only when the hook does not consume the event.
		if (xulOnDispatchTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (xulOnDispatchTouchEvent(event)) {
			return true;
		}
		return super.onTrackballEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (xulOnDispatchTouchEvent(event)) {
			return true;
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public void onBackPressed() {
		if (xulOnBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void dismiss() {
		// The blur window is removed before dismissal; an exception from super.dismiss is logged
		// rather than rethrown.
		_destroyBlurView();
		XulMessageCenter.getDefault().unregister(this);
		try {
			super.dismiss();
		} catch (Exception e) {
			XulLog.w(TAG, e);
		}
	}

	@Override
	public void show() {
		// The blur snapshot is made visible before the dialog window is shown, so it backs the
		// dialog for as long as it is open.
		if (_xulBlurView != null) {
			_xulBlurView.setVisibility(View.VISIBLE);
		}
		// Paired with the unregister call in dismiss().
		XulMessageCenter.getDefault().register(this);
		try {
			super.show();
		} catch (Exception e) {
			XulLog.w(TAG, e);
		}
		if (_dbgMonitor != null) {
			_dbgMonitor.onPageResumed(this);
		}

		// Runs after the window is shown and clears the render context's suspended state.
		xulOnResume();
	}

	public void setDialogCustomEvent(DialogCustomEvent dialogCustomEvent) {
		// Only a BaseDialogBehavior receives the event; any other behavior, or none, ignores it.
		if (currentBehavior instanceof BaseDialogBehavior) {
			((BaseDialogBehavior) currentBehavior).setDialogCustomEvent(dialogCustomEvent);
		}
	}

	protected void xulOnResume() {
		if (currentBehavior != null) {
			currentBehavior.xulOnResume();
		}
		if (_xulRenderContext != null) {
			_xulRenderContext.suspend(false);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		destory = true;
	}

	@Override
	public void hide() {
		// The blur view stays attached and is only set to GONE, so a later show() can reveal it
		// again.
		if (_xulBlurView != null) {
			_xulBlurView.setVisibility(View.GONE);
		}
		super.hide();
	}

	@Override
	protected void onStop() {
		// Teardown order: debug monitor notices, then behavior and render context release, then
		// blur window removal.
		XulLog.i(TAG, "onStop");
		if (_dbgMonitor != null) {
			_dbgMonitor.onPageStopped(this);
			_dbgMonitor.onPageDestroy(this);
		}
		xulOnStop();
		_destroyBlurView();
		super.onStop();
	}

	protected void xulOnStop() {
		// The field is cleared at once so the forwarding methods immediately stop reaching the old
		// behavior, while its xulOnDestroy runs 100 ms later on the main looper.
		final XulUiBehavior xulBehavior = currentBehavior;
		currentBehavior = null;
		XulApplication.getAppInstance().postDelayToMainLooper(new Runnable() {
			@Override
			public void run() {
				if (xulBehavior != null) {
					xulBehavior.xulOnDestroy();
				}
			}
		}, 100);
		XulRenderContext xulRenderContext = _xulRenderContext;
		// Cleared before destroy() so the drawing view and input paths see null and skip the
		// render context.
		_xulRenderContext = null;
		if (xulRenderContext != null) {
			xulRenderContext.destroy();
		}
	}

	private void _destroyBlurView() {
		if (_xulBlurView != null) {
			getOwnerActivity().getWindowManager().removeViewImmediate(_xulBlurView);
			// Nulling the field makes removal happen only once, although both dismiss() and
			// onStop() call this.
			_xulBlurView = null;
		}
	}

	/**
	 * Builds the view tree and render context, then sizes the dialog window to the layout's focus
	 * rectangle and sets up corner clipping from its border style.
	 */
	public void initXul(String pageId, boolean handleKeyEvent) {
		_pageId = pageId;

		_xulHandleKeyEvent = handleKeyEvent;

		_xulDrawingView = new View(context) {
			Rect _drawingRc = new Rect();
			long _refreshBegin = 0;

			// An offscreen layer is needed so the DST_IN path drawn in endClip can mask only what
			// this view rendered.
			void beginClip(Canvas c) {
				if (_clipPath != null) {
					c.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
				}
			}

			void endClip(Canvas c) {
				// With DST_IN, only the pixels inside the rounded rectangle are kept, and
				// restore() composites the masked layer back onto the canvas.
				if (_clipPath != null) {
					c.drawPath(_clipPath, _clipPaint);
					c.restore();
				}
				if (_dbgMonitor != null) {
					// Reports the time between the start of onDraw and the end of clipping, in
					// microseconds.
					_dbgMonitor.onPageRefreshed(XulBaseDialog.this, XulUtils.timestamp_us() - _refreshBegin);
				}
			}

			@Override
			protected void onDraw(Canvas canvas) {
				if (_dbgMonitor != null) {
					_refreshBegin = XulUtils.timestamp_us();
				}
				if (_xulRenderContext == null) {
					super.onDraw(canvas);
					return;
				}
				// Empty clip bounds are replaced by the view's drawing rect, which spans from the
				// scroll offset out to the view's width and height.
				Rect drawingRc = canvas.getClipBounds();
				if (drawingRc == null || drawingRc.left == 0 && drawingRc.top == 0 && drawingRc.right == 0 && drawingRc.bottom == 0) {
					getDrawingRect(_drawingRc);
					drawingRc = _drawingRc;
				}
				beginClip(canvas);
				// When beginDraw returns true, endDraw completes the frame; endClip runs on both
				// paths so every saveLayer gets its matching restore.
				if (_xulRenderContext.beginDraw(canvas, drawingRc)) {
					_xulRenderContext.endDraw();
					endClip(canvas);
					return;
				}
				endClip(canvas);
				super.onDraw(canvas);
			}
		};
		_xulDrawingView.setFocusable(handleKeyEvent);
		_xulDrawingView.setFocusableInTouchMode(handleKeyEvent);
		_xulView = new FrameLayout(context) {
			@Override
			protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
				super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

				// On focus loss, a posted task finds the focused descendant, walks up its parents
				// to the nearest IXulExternalView, and asks the layout to focus the matching Xul
				// item.
				if (gainFocus == false) {
					XulLog.d(TAG, "focus lost!!!!");
					post(new Runnable() {
						@Override
						public void run() {
							XulLog.d(TAG, "update focus!!!!");
							View view = findFocus();
							IXulExternalView extView = null;
							if (view != null) {
								if (view instanceof IXulExternalView) {
									extView = (IXulExternalView) view;
								} else {
									ViewParent p = view.getParent();
									while (p != null && !(p instanceof IXulExternalView)) {
										p = p.getParent();
									}
									if (p != null) {
										extView = (IXulExternalView) p;
									}
								}
							}
							if (extView != null) {
								XulView customItemByExtView = _xulRenderContext.findCustomItemByExtView(extView);
								_xulRenderContext.getLayout().requestFocus(customItemByExtView);
							}
						}
					});
				}
			}
		};
		_xulView.setFocusable(handleKeyEvent);
		_xulView.setFocusableInTouchMode(handleKeyEvent);
		_xulView.addView(_xulDrawingView);
		// The handler routes the render context's repaint and scheduling requests to this dialog,
		// and its resource and event callbacks to the forwarding methods below.
		_xulRenderContext = XulManager.createXulRender(pageId,
				new XulRenderContext.IXulRenderHandler() {
					// Bound to the looper of the thread that runs initXul, so uiRun tasks execute
					// on that thread.
					Handler _handler = new Handler();

					@Override
					public void invalidate(Rect rc) {
						if (_xulDrawingView != null) {
							// A null rectangle repaints the whole drawing view.
							if (rc == null) {
								_xulDrawingView.invalidate();
							} else {
								_xulDrawingView.invalidate(rc);
							}
						}
					}

					@Override
					public void uiRun(Runnable r) {
						_handler.post(r);
					}

					@Override
					public void uiRun(Runnable r, int delay) {
						_handler.postDelayed(r, delay);
					}

					@Override
					public IXulExternalView createExternalView(String className, int x, int y, int width, int height, XulView xulView) {
						return xulCreateExternalView(className, x, y, width, height, xulView);
					}

					@Override
					public String resolve(XulWorker.DownloadItem reqInfo, String path) {
						return xulResolvePath(reqInfo, path);
					}

					@Override
					public InputStream getAssets(XulWorker.DownloadItem reqInfo, String path) {
						return xulGetAssets(reqInfo, path);
					}

					@Override
					public InputStream getAppData(XulWorker.DownloadItem reqInfo, String path) {
						return xulGetAppData(reqInfo, path);
					}

					@Override
					public InputStream getSdcardData(XulWorker.DownloadItem reqInfo, String path) {
						// Sdcard data is never provided from here.
						return null;
					}

					@Override
					public void onRenderIsReady() {
						xulOnRenderIsReady();
					}

					@Override
					public void onRenderEvent(int eventId, int arg1, int arg2, Object obj) {
						xulOnRenderEvent(eventId, arg1, arg2, obj);
					}

					@Override
					public void onDoAction(XulView view, String ns, String action, String actionData, Object extData) {
						xulDoAction(view, ns, action, actionData, extData);
					}
				});

		XulLayout layout = _xulRenderContext.getLayout();
		String blurBkg = layout.getAttrString("blur-bkg");
		// Only the exact string "true" enables blurring.
		if ("true".equals(blurBkg)) {
			_blurBkg = true;
		}

		// Setting the content view first gives _xulView layout params, and addView has already
		// given _xulDrawingView its own; the sizing below reads both.
		super.setContentView(_xulView);

		if (_xulRenderContext == null) {
			return;
		}
		// The layout's focus rectangle defines both the window size and the clip shape.
		RectF rc = layout.getFocusRc();
		XulStyle border = layout.getStyle("border");
		if (border != null) {
			XulPropParser.xulParsedStyle_Border bd = (XulPropParser.xulParsedStyle_Border) border.getParsedValue();
			if (bd.xRadius > 1 && bd.yRadius > 1) {
				Path clipPath = new Path();
				_clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				_clipPaint.setColor(0xffffffff);
				_clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				XulPage curPage = layout.getOwnerPage();
				// Radii are scaled per axis; for example a radius of 10 with an x scalar of 1.5
				// gives a 15-pixel horizontal corner.
				clipPath.addRoundRect(new RectF(rc), bd.xRadius * curPage.getXScalar(),
						bd.yRadius * curPage.getYScalar(), Path.Direction.CCW);
				_clipPath = clipPath;
			}
		}
		ViewGroup.LayoutParams vlp = _xulDrawingView.getLayoutParams();
		// The float size is truncated; a 640.7 by 360.2 rectangle becomes 640 by 360.
		vlp.width = (int) rc.width();
		vlp.height = (int) rc.height();

		Window dlgWin = getWindow();
		WindowManager.LayoutParams wlp = dlgWin.getAttributes();
		wlp.width = (int) vlp.width;
		wlp.height = (int) vlp.height;
		dlgWin.setAttributes(wlp);

		vlp = _xulView.getLayoutParams();
		// The outer frame wraps the fixed-size drawing view.
		vlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		vlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * Without a behavior, no external view is created.
	 */
	public IXulExternalView xulCreateExternalView(String className, int x, int y, int width, int height, XulView xulView) {
		if (currentBehavior != null) {
			return currentBehavior.xulCreateExternalView(className, x, y, width, height, xulView);
		}
		return null;
	}

	/**
	 * Path resolution, asset streams and app data all return null when no behavior is set.
	 */
	private String xulResolvePath(XulWorker.DownloadItem reqInfo, String path) {

		if (currentBehavior != null) {
			return currentBehavior.xulResolvePath(reqInfo, path);
		}
		return null;
	}

	private InputStream xulGetAssets(XulWorker.DownloadItem reqInfo, String path) {
		if (currentBehavior != null) {
			return currentBehavior.xulGetAssets(reqInfo, path);
		}
		return null;
	}

	public InputStream xulGetAppData(XulWorker.DownloadItem reqInfo, String path) {
		if (currentBehavior != null) {
			return currentBehavior.xulGetAppData(reqInfo, path);
		}
		return null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (xulOnDispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returning false lets Dialog's default back handling run.
	 */
	protected boolean xulOnBackPressed() {
		if (currentBehavior != null) {
			return currentBehavior.xulOnBackPressed();
		}

		return false;
	}

	protected void xulOnRenderIsReady() {
		if (_dbgMonitor != null) {
			_dbgMonitor.onPageRenderIsReady(this);
		}
		if (currentBehavior != null) {
			currentBehavior.xulOnRenderIsReady();
		}
	}

	/**
	 * A behavior takes full precedence; the render context handles the event only when no behavior
	 * is set.
	 */
	public boolean xulOnDispatchTouchEvent(MotionEvent event) {
		if (currentBehavior != null) {
			return currentBehavior.xulOnDispatchTouchEvent(event);
		}
		if (_xulRenderContext != null) {
			return _xulRenderContext.onMotionEvent(event);
		}
		return false;
	}

	public boolean xulOnDispatchKeyEvent(KeyEvent event) {
		if (currentBehavior != null) {
			return currentBehavior.xulOnDispatchKeyEvent(event);
		}
		if (_xulRenderContext != null) {
			return _xulRenderContext.onKeyEvent(event);
		}
		return false;
	}

	private void _doBlurBkg() {
		if (_blurBkg == true) {
			// 这个Activity做一个背景模糊的处理
			Activity act = getOwnerActivity();
			if (act != null) {
				View wrt = act.getWindow().getDecorView();
				XulUtils.ticketMarker marker = new XulUtils.ticketMarker("blur ", false);
				marker.mark();
				// With a basis of 8, a 1920 by 1080 decor view yields a 240 by 135 bitmap, and the
				// canvas scale of 1/8 makes the whole decor view fit.
				int scaleBasis = 8;
				int bitmapWidth = wrt.getWidth() / scaleBasis;
				int bitmapHeight = wrt.getHeight() / scaleBasis;

				Bitmap bmp = Bitmap.createBitmap(
						bitmapWidth, bitmapHeight,
						Bitmap.Config.ARGB_8888);
				Canvas cvs = new Canvas(bmp);
				cvs.scale(1.0f / scaleBasis, 1.0f / scaleBasis);
				cvs.save();
				wrt.draw(cvs);
				cvs.restore();
				cvs.setBitmap(null);

				ByteBuffer buf = ByteBuffer.allocateDirect(bmp
						.getByteCount());
				// The buffer is blurred in place, then rewound because copyPixelsToBuffer left its
				// position at the end, and copyPixelsFromBuffer reads from the position.
				bmp.copyPixelsToBuffer(buf);

				marker.mark("init");

				XulUtils.doBlurOnBuffer(buf, bitmapWidth, bitmapHeight, 2);
				marker.mark("blur");
				((Buffer) buf).rewind();
				bmp.copyPixelsFromBuffer(buf);

				marker.mark("cpyPXBack");
				XulLog.d(TAG, marker.toString());

				// Added to the activity's window manager at full size and kept GONE until show()
				// reveals it.
				_xulBlurView = new View(act);
				WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
				wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
				wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
				wlp.x = 0;
				wlp.y = 0;
				act.getWindowManager().addView(_xulBlurView, wlp);

				BitmapDrawable bkg = new BitmapDrawable(bmp);
				_xulBlurView.setBackgroundDrawable(bkg);
				_xulBlurView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public Context xulGetContext() {
		return getContext();
	}

	@Override
	public String xulGetIntentPageId() {
		return _pageId;
	}

	@Override
	public String xulGetCurPageId() {
		return _pageId;
	}

	@Override
	public String xulGetIntentLayoutFile() {
		// The intent and current variants both return whichever file name was passed to
		// xulLoadLayoutFile.
		return _curLayoutFileName;
	}

	@Override
	public String xulGetCurLayoutFile() {
		return _curLayoutFileName;
	}

	@Override
	public String xulGetCurBehaviorName() {
		return _behaviorName;
	}

	@Override
	public XulRenderContext xulGetRenderContext() {
		return _xulRenderContext;
	}

	@Override
	public FrameLayout xulGetRenderContextView() {
		return _xulView;
	}

	@Override
	public void xulLoadLayoutFile(String file) {
		// The name is recorded even when empty; loading is skipped for empty names and for files
		// already loaded.
		_curLayoutFileName = file;
		if (TextUtils.isEmpty(file)) {
			return;
		}
		if (XulManager.isXulLoaded(file)) {
			return;
		}
		XulApplication.getAppInstance().xulLoadLayouts(file);
	}

	@Override
	public boolean xulDefaultDispatchKeyEvent(KeyEvent event) {
		// Bypasses the Xul hook in dispatchKeyEvent, so a behavior can request platform handling
		// without the event looping back to it.
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean xulDefaultDispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	@Override
	public Bundle xulGetBehaviorParams() {
		// A new bundle is built on every call, holding mExtInfo under XPARAM_DIALOG_PARAMS,
		// possibly null.
		Bundle bundle = new Bundle();
		bundle.putParcelable(XPARAM_DIALOG_PARAMS, mExtInfo);
		return bundle;
	}

	@Override
	public void xulDestroy() {
		cancel();
	}

	@Override
	public boolean xulIsAlive() {
		// True only while shown and not yet detached from the window.
		return !destory && isShowing();
	}

	public void setExtInfo(XulDataNode extInfo) {
		mExtInfo = extInfo;
	}

	public void xulDoAction(XulView view, String ns, String action, String actionData, Object extData) {
		if (currentBehavior != null) {
			currentBehavior.xulDoAction(view, ns, action, actionData, extData);
		}
	}

	protected void xulOnRenderEvent(int eventId, int arg1, int arg2, Object obj) {
		if (currentBehavior != null) {
			currentBehavior.xulOnRenderEvent(eventId, arg1, arg2, obj);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Only logs when the dialog is collected; no cleanup is done here.
		XulLog.d("DialogManager", "xulBaseDialog finalize()");
	}
}
