/*
 * Base Android activity for plugin pages that fills an empty page id, behavior name or layout file
 * from three splash hooks, which return null here. It posts a message with a fixed numeric tag at
 * post-create, resume, stop and destroy. It adds two external view types, passes key-down codes to
 * a shared listener, and takes screenshots. On Lollipop and later a screenshot goes through a
 * system capture consent whose result arrives in onActivityResult; on older versions the decor
 * view is drawn into a half-size bitmap.
 */
package com.dalnorix.evs.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dalnorix.evs.widget.XulExt_ExternalAndroidFrameLayout;
import com.dalnorix.evs.widget.XulExt_ExternalEditBox;
import com.dalnorix.plugins.app.base.PluginActivity;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.plugins.app.utils.KeyEventListener;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class CommonActivity extends PluginActivity {
	private static final String TAG = "CommonActivity";

	public String getSplashPageId() {
		return null;
	}

	public String getSplashPageBehavior() {
		return null;
	}

	public String getSplashLayout() {
		return null;
	}

	@Override
	protected void xulOnInitXulBehavior(String _behaviorName) {
		// A page counts as the splash page when the intent carries no page id or names the splash
		// page id; an explicitly given behavior name is never replaced.
		String intentPageId = xulGetIntentPageId();
		boolean isSplash = true;
		if (!TextUtils.isEmpty(intentPageId) && !intentPageId.equals(getSplashPageId())) {
			isSplash = false;
		}
		if (isSplash && TextUtils.isEmpty(_behaviorName)) {
			_behaviorName = getSplashPageBehavior();
		}
		super.xulOnInitXulBehavior(_behaviorName);
	}

	@Override
	protected void xulCreatePage(String _pageId) {
		// An empty page id falls back to the splash page id, which is null unless a subclass
		// overrides the hook.
		if (TextUtils.isEmpty(_pageId)) {
			_pageId = getSplashPageId();
		}
		super.xulCreatePage(_pageId);
	}

	@Override
	protected void xulOnLoadLayoutFile(String _layoutFile) {
		// Both branches hand the layout to the parent; only the empty case swaps in the splash
		// layout first.
		if (TextUtils.isEmpty(_layoutFile)) {
			_layoutFile = getSplashLayout();
			super.xulOnLoadLayoutFile(_layoutFile);
			return;
		}
		super.xulOnLoadLayoutFile(_layoutFile);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Recorded after the parent's onCreate and exposed through getStartTime.
		startTime = XulTime.currentTimeMillis();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Registration here is paired with the unregister in onDestroy, so this activity stays
		// registered for its whole life.
		XulMessageCenter.getDefault().register(CommonActivity.this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Each lifecycle message carries a different tag with a snapshot of the current and intent
		// page ids.
		XulMessageCenter.buildMessage().setTag(16385).setData(PageEventInfo.obtain(this)).post();
	}

	@Override
	protected void onResume() {
		// Posted before the parent's onResume runs, so receivers see the page before it resumes.
		XulMessageCenter.buildMessage().setTag(16386).setData(PageEventInfo.obtain(this)).post();
		super.onResume();
	}

	@Override
	protected void onStop() {
		XulMessageCenter.buildMessage().setTag(16387).setData(PageEventInfo.obtain(this)).post();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Posted before unregistering, while the page ids can still be read from this activity.
		XulMessageCenter.buildMessage().setTag(16388).setData(PageEventInfo.obtain(this)).post();

		XulMessageCenter.getDefault().unregister(CommonActivity.this);
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public PluginBaseBehavior getBehavior() {
		return (PluginBaseBehavior) _xulBehavior;
	}

	@Override
	public IXulExternalView xulCreateExternalView(String viewType, int x, int y, int w, int h, XulView xulView) {
		// Types the parent already handles take priority; any type other than the two below
		// returns null.
		IXulExternalView ext = super.xulCreateExternalView(viewType, x, y, w, h, xulView);
		if (ext != null) {
			return ext;
		}
		if ("Android.FrameLayout".equals(viewType)) {
			XulExt_ExternalAndroidFrameLayout flyt = new XulExt_ExternalAndroidFrameLayout(this, xulView);
			FrameLayout flytParent = xulGetRenderContextView();
			// The frame layout is placed at x,y through margins and sized w by h, while the edit
			// box below is only sized.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
			lp.leftMargin = x;
			lp.topMargin = y;
			flytParent.addView(flyt, lp);
			ext = flyt;
		} else if ("Android.EditBox".equals(viewType)) {
			XulExt_ExternalEditBox ebv = new XulExt_ExternalEditBox(xulGetContext(), xulView);
			xulGetRenderContextView().addView(ebv, w, h);
			ext = ebv;
		}
		return ext;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events reach the listener, so releasing a key is not reported again.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			KeyEventListener.listenKeyInput(event.getKeyCode());
		}
		return super.dispatchKeyEvent(event);
	}

	public interface PictureCallback {
		void onPicture(Bitmap bitmap);
	}

	/**
	 * Used only by the drawing-cache fallback: a 1920x1080 decor view yields a 960x540 bitmap.
	 */
	private static float scaleSize = 0.5f;

	private long startTime;

	public static class ScreenCaptureCanvas extends Canvas {
		public ScreenCaptureCanvas(Bitmap bmp) {
			super(bmp);
		}
	}

	private static final int REQUEST_MEDIA_PROJECTION = 1;
	private MediaProjectionManager projectionManager;
	/**
	 * Holds the caller's callback between takeScreenshot and the capture result; a newer request
	 * replaces a pending one.
	 */
	private PictureCallback callback;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes belong to other callers and are left to the parent.
		if (requestCode != REQUEST_MEDIA_PROJECTION || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int mWidth = metrics.widthPixels;
			int mHeight = metrics.heightPixels;

			// Two buffered images at screen size in RGBA_8888 feed the mirrored virtual display
			// created below.
			final ImageReader mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
			int mScreenDensity = metrics.densityDpi;
			final MediaProjection mProjection = projectionManager.getMediaProjection(resultCode, data);
			mProjection.createVirtualDisplay("screen-mirror", mWidth, mHeight, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
					mImageReader.getSurface()
					, null, null);
			mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onImageAvailable(ImageReader reader) {

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						return;
					}

					// Stopping the projection on the first frame limits the capture to a single
					// image.
					mProjection.stop();
					Image image = mImageReader.acquireLatestImage();

					if (image == null) {
						if (callback != null) {
							callback.onPicture(null);
							callback = null;
						}
						XulLog.e(TAG, "Wow screen capture failed.");
						return;
					}

					Image.Plane[] planes = image.getPlanes();
					ByteBuffer buffer = planes[0].getBuffer();
					int pixelStride = planes[0].getPixelStride();
					int rowStride = planes[0].getRowStride();
					// With width 1920, pixel stride 4 and row stride 7744, padding is 64 bytes and
					// the bitmap is 1936 pixels wide.
					int rowPadding = rowStride - pixelStride * mWidth;

					// bitmap width includes the row padding so the buffer copies in one pass
					Bitmap bitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(buffer);

					image.close();

					// Detaching the listener keeps any later frame from starting a second
					// delivery.
					mImageReader.setOnImageAvailableListener(null, null);

					XulLog.d(TAG, "Wow screen capture success.");

					if (callback != null) {
						callback.onPicture(bitmap);
						// Clearing the callback means each request is answered at most once.
						callback = null;
					}
				}
			}, null);
		} catch (Exception e) {
			e.printStackTrace();
			// A declined consent gives no projection: the caller gets null, as for a missing image.
			if (callback != null) {
				callback.onPicture(null);
				callback = null;
			}
		}
	}

	/**
	 * Returns true when the asynchronous system capture is started, whose result only comes after
	 * the user answers the consent screen, and false when the drawing fallback runs on the UI
	 * thread.
	 */
	public boolean takeScreenshot(final PictureCallback callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			runOnUiThread(new Runnable() {
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void run() {
					try {
						CommonActivity.this.callback = callback;

						// The manager is kept in a field because onActivityResult needs it to turn
						// the returned intent into a projection.
						projectionManager = (MediaProjectionManager) CommonActivity.this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
						startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);

						XulLog.d(TAG, "start capture screen by system api.");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return true;
		}

		XulLog.d(TAG, "start capture screen by decorView.getDrawingCache()");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Window window = getWindow();
				View decorView = window.getDecorView();

				int width = (int) (decorView.getWidth() * scaleSize);
				int height = (int) (decorView.getHeight() * scaleSize);

				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				ScreenCaptureCanvas canvas = new ScreenCaptureCanvas(bitmap);
				// Scaling the canvas by the same factor as the bitmap size makes the full decor
				// view fit the smaller bitmap.
				canvas.scale(scaleSize, scaleSize);
				canvas.save();
				decorView.draw(canvas);
				canvas.restore();

				// Detaching the bitmap from the canvas before handing it to the callback leaves
				// the canvas with no further use of it.
				canvas.setBitmap(null);
				callback.onPicture(bitmap);
			}
		});
		return false;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Payload of the lifecycle messages; presenter and focus are held weakly so a queued message
	 * does not keep a finished activity or view alive.
	 */
	public static class PageEventInfo {
		public final String pageId;
		public final String intentPageId;
		public final WeakReference<XulPresenter> presenter;
		public final WeakReference<XulView> focus;

		public static PageEventInfo obtain(XulPresenter presenter) {
			return new PageEventInfo(presenter, null);
		}

		public static PageEventInfo obtain(XulPresenter presenter, XulView focus) {
			return new PageEventInfo(presenter, focus);
		}

		public PageEventInfo(XulPresenter presenter, XulView focus) {
			// The page ids are read once here, so later page changes do not alter an event already
			// built.
			this.focus = null == focus ? null : focus.getWeakReference();
			pageId = presenter.xulGetCurPageId();
			intentPageId = presenter.xulGetIntentPageId();
			this.presenter = new WeakReference<>(presenter);
		}
	}
}
