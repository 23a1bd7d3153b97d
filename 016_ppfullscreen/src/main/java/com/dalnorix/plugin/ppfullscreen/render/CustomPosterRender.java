/*
 * Renders a poster item that blends from the previous image to the new one whenever its data
 * changes. Binding data moves the current image into the previous slot and starts a 0-to-1
 * animation. The draw method then hands both drawables, with the animation progress, to a page
 * transformer. collectPendingImageItem starts image loads on a two-thread pool: each load reads
 * the shared cache domain or the network, downsamples, can letterbox in fixed mode, caches the
 * result and posts the drawable back on the main looper. Released bitmaps go into a small static
 * soft-reference pool that later decodes can reuse.
 */
package com.dalnorix.plugin.ppfullscreen.render;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.dalnorix.evs.App;
import com.dalnorix.evs.widget.XulToast;
import com.dalnorix.plugin.ppfullscreen.transformer.BaseTransformer;
import com.dalnorix.plugin.ppfullscreen.transformer.DefaultPageTransformer;
import com.dalnorix.xul.Graphics.XulBitmapDrawable;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulRenderDrawableItem;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.debug.IXulDebugCommandHandler;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomPosterRender extends XulViewRender {
	public static final String TAG = "CustomPosterRender";
	private static final boolean DEBUG_LOG = true;
	private static final String MODE_SCALE = "0001";
	private static final String MODE_FIXED = "0002";
	/**
	 * Shared by every instance and by the debug handler. It holds images keyed by an MD5 of the
	 * app's cache key for the URL, plus the persisted scale mode, with a 300 × 1024 × 1024 byte
	 * file size cap.
	 */
	private static XulCacheDomain cacheDomain = XulCacheCenter.buildCacheDomain(8211).setDomainFlags(
			65553).setMaxFileSize(300 * 1024 * 1024).build();
	/**
	 * Static pointer to the most recently bound image of any instance; only the debug command
	 * reads it.
	 */
	private static DrawableInfo debugDrawable = null;

	private BaseTransformer transformer;
	private BaseTransformer defaultTransformer = new DefaultPageTransformer();

	/**
	 * Two threads shared by all instances, so at most two poster decodes run at once.
	 */
	private static ExecutorService loader = Executors.newFixedThreadPool(2);

	/**
	 * Image being transitioned out; it is also kept so that rebinding the same URL can reuse it
	 * without a reload.
	 */
	private DrawableInfo preDrawable;
	private DrawableInfo currDrawable;
	private ValueAnimator transferAnimator;
	/**
	 * Transition progress from 0 to 1, written by the animator and read in draw.
	 */
	private float factor;
	/**
	 * True when a new image needs loading or a cached one was lost; collectPendingImageItem starts
	 * a load only while it is set, and clears it once the load is submitted.
	 */
	private boolean imageChanged;
	private static RectF viewRect = new RectF();
	private static RectF imageRect = new RectF();
	/**
	 * Static pool of released bitmaps held softly and shared across instances; code that touches
	 * it synchronizes on the list itself.
	 */
	private static List<SoftReference<Bitmap>> mReusableBitmaps;

	/**
	 * Each animation frame stores the new progress and marks the view dirty so that draw runs
	 * again.
	 */
	private ValueAnimator.AnimatorUpdateListener transferListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			float factor = (Float) animation.getAnimatedValue();
			CustomPosterRender.this.factor = factor;
			markDirtyView();
		}
	};
	/**
	 * Either MODE_SCALE or MODE_FIXED; the loader thread reads it to decide whether to letterbox
	 * the decoded image.
	 */
	private String currentMode;
	
	static {
		// Debug hook: a path starting with /api/get-current-image returns the current poster as a
		// PNG stream; any other path, or a missing bitmap, gives null.
		XulDebugServer.registerCommandHandler(new IXulDebugCommandHandler() {
			@Override
			public XulHttpServer.XulHttpServerResponse execCommand(String url,
					XulHttpServer.XulHttpServerHandler serverHandler, XulHttpServer.XulHttpServerRequest request) {
				final XulHttpServer.XulHttpServerResponse response = serverHandler.getResponse(request);
				if (url.startsWith("/api/get-current-image")) {
					final Bitmap bitmap = getCurrentBitmap();
					if (bitmap != null) {
						final ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
						response.addHeader("Content-Type", "application/oct-stream").writeStream(isBm);
						final InputStream finalIsBm = isBm;
						// The byte streams must stay open while the body is written, so closing
						// them is deferred to the response's clean-up callback.
						response.setCleanUp(new Runnable() {
							@Override
							public void run() {
								close(baos);
								close(finalIsBm);
							}
						});
						return response;
					}
				}
				return null;
			}

			private Bitmap getCurrentBitmap() {
				DrawableInfo debugDrawable = CustomPosterRender.debugDrawable;
				// Only a bitmap-backed drawable can be exported; anything else yields no response.
				if (debugDrawable == null || debugDrawable.drawable == null || !(debugDrawable.drawable instanceof XulBitmapDrawable)) {
					return null;
				}
				return XulBitmapDrawable.detachBitmap(((XulBitmapDrawable) debugDrawable.drawable));
			}
		});
	}

	public CustomPosterRender(XulRenderContext rc, XulView v) {
		super(rc, v);
		// A new render starts in the last mode chosen with the menu key and falls back to scale
		// mode when none is stored.
		currentMode = cacheDomain.getAsString("current_scale_mode");
		if (TextUtils.isEmpty(currentMode)) {
			currentMode = MODE_SCALE;
		}
		initAnimator();
	}

	/**
	 * If the old previous image is the same object as the current one, as after a same-URL rebind,
	 * cleanImageItems sees it is now the previous image and leaves it alone. With no current image
	 * nothing moves.
	 */
	private void storePreDrawable() {
		if (currDrawable != null) {
			DrawableInfo tp = preDrawable;
			preDrawable = currDrawable;
			DrawableInfo temp = tp;
			cleanImageItems(temp);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// The current image is cleared first; if it is also the previous one, cleanImageItems
		// skips it, and clearPreDrawable releases it afterwards.
		clearCurrDrawable();
		clearPreDrawable();
	}

	@Override
	public int getDefaultFocusMode() {
		//支持焦点
		return 4;
	}

	public static void register() {
		// Makes the render factory build this class for item views of type custom_poster.
		XulRenderFactory.registerBuilder("item", "custom_poster", new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext rc, XulView v) {
				return new CustomPosterRender(rc, v);
			}
		});
	}

	private void clearCurrDrawable() {
		DrawableInfo temp = currDrawable;
		cleanImageItems(temp);
		currDrawable = null;
		// Dropping the debug pointer stops the debug command from exporting a released bitmap.
		debugDrawable = null;
	}

	private void clearPreDrawable() {
		DrawableInfo temp = preDrawable;
		// The field is nulled before cleaning because cleanImageItems will not release whatever
		// preDrawable still points to.
		preDrawable = null;
		cleanImageItems(temp);
	}

	@Override
	public void setBindingData(XulDataNode data) {
		// Done before reading the new data, so the same-URL check compares against the image that
		// was just current.
		storePreDrawable();
		if (data != null) {
			XulDataNode node = data.getChildNode("item", "image");
			String imgUrl = node.getValue();
			// Rebinding the same URL reuses the loaded drawable and starts no animation, so the
			// poster neither reloads nor replays the transition.
			if (preDrawable != null && preDrawable.url.equals(imgUrl)) {
				currDrawable = preDrawable;
				debugDrawable = currDrawable;
				if (DEBUG_LOG) {
					XulLog.d(TAG, "the same pic, cancel load it again.");
				}
			} else {
				// A new URL gets an empty info; the pixels are loaded later from
				// collectPendingImageItem while the animation runs toward it.
				currDrawable = new DrawableInfo(imgUrl);
				debugDrawable = currDrawable;
				imageChanged = true;
				animate();
			}
		}
	}

	@Override
	public void draw(XulDC dc, Rect clip, int xBase, int yBase) {
		super.draw(dc, clip, xBase, yBase);
		BaseTransformer transformer = getTransformer();
		Canvas canvas = dc.getCanvas();
		RectF drawingRect = getAnimRect();
		float factor = getFactor();
		// Either drawable may be null while loading; the transformer blends them over the view
		// rectangle by the progress factor.
		transformer.transform(canvas, drawingRect, getEnterDrawable(), getExitDrawable(), factor);
	}

	private XulDrawable getEnterDrawable() {
		// prepareBitmap may fetch from the worker's cache and flag a reload as a side effect of
		// drawing.
		return currDrawable != null ? currDrawable.prepareBitmap() : null;
	}

	private XulDrawable getExitDrawable() {
		return preDrawable != null ? preDrawable.prepareBitmap() : null;
	}

	public void clearCacheDrawable() {
		clearCurrDrawable();
		if (preDrawable != null) {
			DrawableInfo temp = preDrawable;
			preDrawable = null;
			cleanImageItems(temp);
		}
	}

	@Override
	public XulWorker.DrawableItem collectPendingImageItem() {
		// Whatever happens here, the base class still collects its own pending item; this method
		// only adds the side effect of starting the poster load.
		if (_isDataChanged() || _isLayoutChanged()) {
			return super.collectPendingImageItem();
		}
		if (currDrawable == null) {
			return super.collectPendingImageItem();
		}
		if (!imageChanged) {
			return super.collectPendingImageItem();
		}
		long ct = XulUtils.timestamp();
		DrawableInfo bi = currDrawable;
		if (bi == null) {
			return super.collectPendingImageItem();
		}
		if (bi._isLoading) {
			return super.collectPendingImageItem();
		} else {
			if (!TextUtils.isEmpty(bi.url)) {
				if (bi.drawable == null || bi.drawable.isRecycled()) {
					// retry quickly for the first failures, then back off
					int duration = bi._loadFailedCounter < 3 ? 5000 : 1800 * 1000;
					if ((ct - bi._lastLoadFailedTime) >= duration) {
						// Set before submitting so that later frames do not queue a second load
						// for the same info; onImageReady clears it.
						bi._isLoading = true;

						// The request size is the view rectangle truncated to whole pixels; it
						// drives downsampling and the fixed-mode canvas.
						RectF rf = getAnimRect();
						int reqWidth = (int) rf.width();
						int reqHeight = (int) rf.height();
						loadImage(bi, reqWidth, reqHeight);
						imageChanged = false;
					}
				}
			}
		}

		return super.collectPendingImageItem();
	}

	private void loadImage(final DrawableInfo item, final int reqWidth, final int reqHeight) {
		// The pool is created here as well so that decodes can look into it before any bitmap has
		// been released.
		if (mReusableBitmaps == null && hasHoneycomb()) {
			mReusableBitmaps = new ArrayList<>();
		}
		loader.submit(new Runnable() {
			@Override
			public void run() {
				// The same URL always maps to the same cache key, so a cached PNG is found before
				// any network load.
				String cacheKey = XulUtils.calMD5(XulApplication.getAppInstance().xulCalCacheKey(item.url));
				InputStream stream = cacheDomain.getAsStream(cacheKey);
				// Only images that were downsampled or letterboxed are written back to the cache.
				boolean cache = false;
				if (stream == null) {
					stream = XulWorker.loadData(item.url);
				}
				if (stream == null) {
					postLoadFailed(item);
					return;
				}
				// The stream is read twice, first for bounds and then for pixels, so it is rewound
				// before each pass; a failed rewind is only logged.
				try {
					stream.reset();
				} catch (IOException e) {
					e.printStackTrace();
				}
				XulLog.d(TAG, "url: " + item.url);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Bounds-only pass: fills outWidth and outHeight without allocating pixels; a zero
				// or negative size counts as a failed load.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, opts);
				if (opts.outHeight <= 0 || opts.outWidth <= 0) {
					XulLog.d(TAG, "排片图片解析失败 width = " + opts.outWidth + "    height = " + opts.outHeight);
					showBitmapError();
					close(stream);
					postLoadFailed(item);
					return;
				}

				opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
				if (opts.inSampleSize > 1) {
					cache = true;
				}
				XulLog.d(TAG, "----- > options.inSampleSize " + opts.inSampleSize);

				opts.inJustDecodeBounds = false;
				boolean aboveHoneyComb = hasHoneycomb();
				// On Honeycomb and later the decode is made mutable and may write into a pooled
				// bitmap.
				if (aboveHoneyComb) {
					addInBitmapOptions(opts);
				}
				try {
					stream.reset();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Bitmap decodeStream = BitmapFactory.decodeStream(stream, null, opts);
				close(stream);
				if (decodeStream == null) {
					XulLog.d(TAG, "排片图片解析失败");
					showBitmapError();
					postLoadFailed(item);
					return;
				}
				// Fixed mode draws the image letterboxed on a black bitmap of exactly the
				// requested size, unless it already matches that size; scale mode keeps the
				// decoded bitmap as is.
				if (MODE_FIXED.equals(currentMode)) {
					if (reqHeight != decodeStream.getHeight() || reqWidth != decodeStream.getWidth()) {
						Bitmap bm = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bm);
						canvas.drawColor(Color.BLACK);
						RectF viewRect = new RectF(0, 0, reqWidth, reqHeight);
						RectF imageRect = new RectF(0, 0, decodeStream.getWidth(), decodeStream.getHeight());
						matchView(viewRect, imageRect);
						canvas.drawBitmap(decodeStream, null, viewRect, null);
						decodeStream = bm;
						cache = true;
					}
				}
				if (cache) {
					// An existing entry is never overwritten; the bitmap is compressed to PNG at
					// quality 100 and stored as a stream.
					if (!cacheDomain.contains(cacheKey)) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						decodeStream.compress(Bitmap.CompressFormat.PNG, 100, baos);
						InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
						cacheDomain.put(cacheKey, isBm);
						close(baos);
						close(isBm);
					}
				}
				final XulDrawable drawable = XulDrawable.fromBitmap(decodeStream, item.url, item.url);
				// The result is handed over on the main looper, so onImageReady and the load flags
				// are only changed on that thread.
				XulApplication.getAppInstance().postToMainLooper(new Runnable() {
					@Override
					public void run() {
						item.onImageReady(drawable);
					}
				});
			}
		});
	}

	private static void showBitmapError() {
		
	}

	/**
	 * A failure is reported as a null drawable, which onImageReady counts toward the retry
	 * back-off.
	 */
	private static void postLoadFailed(final DrawableInfo item) {
		XulApplication.getAppInstance().postToMainLooper(new Runnable() {
			@Override
			public void run() {
				item.onImageReady(null);
			}
		});
	}

	/**
	 * Shrinks `to` in place to the largest box with `from`'s aspect ratio, centred in it. Example:
	 * to is 400×200 (ratio 2) and from is 100×100 (ratio 1); f1 < f2, so the width becomes 200 × 1
	 * = 200 around centre x 200, giving left 100 and right 300.
	 */
	public static final void matchView(RectF to, RectF from) {
		float toWidth = to.width();
		float toHeight = to.height();
		float fromWidth = from.width();
		float fromHeight = from.height();
		float f1 = fromWidth / fromHeight;
		float f2 = toWidth / toHeight;
		// If the source is as wide as the target or wider, the width is kept and the height
		// becomes width / ratio around the vertical centre.
		if (f1 >= f2) {
			float toCenterY = to.centerY();
			float delta = toWidth / f1;
			to.top = toCenterY - delta / 2;
			to.bottom = to.top + delta;
		} else {
			float toCenterX = to.centerX();
			float delta = toHeight * f1;
			to.left = toCenterX - delta / 2;
			to.right = to.left + delta;
		}
	}

	private static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= 19;
	}

	/**
	 * Doubles the sample size while both halved sides still exceed the request. Example: 1920×1080
	 * for 960×540 gives size 2 and 960×540; 540 > 540 fails, so the loop stops.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;

		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int h = options.outHeight;
			int w = options.outWidth;
			while (h > reqHeight && w > reqWidth) {
				inSampleSize *= 2;
				h /= 2;
				w /= 2;
			}
		}
		return inSampleSize;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void addInBitmapOptions(BitmapFactory.Options options) {
		options.inMutable = true;
		Bitmap inBitmap = getBitmapFromReusableSet(options);
		if (inBitmap != null) {
			options.inBitmap = inBitmap;
		}
	}

	/**
	 * Returns the first live, mutable pooled bitmap that fits. Collected or immutable entries are
	 * dropped along the way, and the chosen bitmap is removed so that no two decodes share it.
	 */
	protected static Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
		Bitmap bitmap = null;

		if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
			synchronized (mReusableBitmaps) {
				final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
				Bitmap item;

				while (iterator.hasNext()) {
					item = iterator.next().get();

					if (null != item && item.isMutable()) {
						if (canUseForInBitmap(item, options)) {
							bitmap = item;

							iterator.remove();
							break;
						}
					} else {
						iterator.remove();
					}
				}
			}
		}

		return bitmap;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
		// Before KitKat, reuse needs exactly the source size and no downsampling. From KitKat on,
		// any bitmap with enough allocated bytes fits. Example: 960×540 at ARGB_8888 needs 960 ×
		// 540 × 4 = 2,073,600 bytes.
		if (!hasKitKat()) {
			return candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight
					&& targetOptions.inSampleSize == 1;
		}
		int width = targetOptions.outWidth / targetOptions.inSampleSize;
		int height = targetOptions.outHeight / targetOptions.inSampleSize;
		int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
		return byteCount <= candidate.getAllocationByteCount();
	}

	/**
	 * Any other config, including null, counts as one byte per pixel.
	 */
	private static int getBytesPerPixel(Bitmap.Config config) {
		if (config == Bitmap.Config.ARGB_8888) {
			return 4;
		} else if (config == Bitmap.Config.RGB_565) {
			return 2;
		} else if (config == Bitmap.Config.ARGB_4444) {
			return 2;
		} else if (config == Bitmap.Config.ALPHA_8) {
			return 1;
		}
		return 1;
	}

	/**
	 * 清除图像资源，在图像资源使用完毕后（释放了UI之后）执行清除工作，以避免报错图像不可用
	 */
	public void cleanImageItems(DrawableInfo bi) {
		if (bi == null) {
			return;
		}

		// The image still held as previous is not released, because draw keeps using it as the
		// outgoing drawable.
		if (preDrawable == bi) {
			return;
		}
		XulDrawable drawable = bi.drawable;
		// The field is nulled first, so prepareBitmap and collectPendingImageItem treat this info
		// as needing a reload.
		bi.drawable = null;
		if (drawable != null) {
			drawable.recycle();
			if (drawable instanceof XulBitmapDrawable) {
				Bitmap bm = XulBitmapDrawable.detachBitmap(((XulBitmapDrawable) drawable));
				if (bm == null) {//bitmap已经被回收了，忽略
					return;
				}
				// On Honeycomb and later the bitmap always goes to the reuse pool instead of being
				// recycled; earlier versions recycle it here.
				if (addReusableBitmap(bm)) {//回收成功，忽略
					return;
				}
				try {//回收失败，显示回收
					bm.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 回收图片
	 */
	private static boolean addReusableBitmap(Bitmap bm) {
		if (hasHoneycomb()) {
			if (mReusableBitmaps == null) {
				mReusableBitmaps = new ArrayList<>();
			}
			synchronized (mReusableBitmaps) {
				mReusableBitmaps.add(new SoftReference<>(bm));
				// The pool holds at most two entries: adding a third evicts and recycles the
				// oldest.
				if (mReusableBitmaps.size() >= 3) {
					try {
						SoftReference<Bitmap> remove = mReusableBitmaps.remove(0);
						if (remove != null) {
							Bitmap bitmap = remove.get();
							if (bitmap != null) {
								bitmap.recycle();
								XulLog.d(TAG, "回收图片");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				XulLog.d(TAG, "将过期图片放回重用池  reusable size = " + mReusableBitmaps.size());
			}
			return true;
		}
		return false;
	}

	private void initAnimator() {
		// Interpolator and duration are set from the transformer on each start in animate.
		transferAnimator = ValueAnimator.ofFloat(0, 1);
		transferAnimator.addUpdateListener(transferListener);
		transferAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Resetting here means draw begins at the start of the transition before the first
				// update arrives.
				factor = 0;
			}

			@Override
			public void onAnimationResume(Animator animation) {
				factor = 0;
			}
		});
	}

	public void animate() {
		// Cancelling first restarts a running transition from zero when images change quickly.
		transferAnimator.cancel();
		BaseTransformer transformer = getTransformer();
		transferAnimator.setInterpolator(transformer.getInterpolator());
		transferAnimator.setDuration(transformer.getDuration());
		transferAnimator.start();
	}

	private float getFactor() {
		return factor;
	}

	private BaseTransformer getTransformer() {
		// Falls back to the default page transformer until applyTransformer sets one; passing null
		// restores the default.
		return transformer != null ? transformer : defaultTransformer;
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void applyTransformer(BaseTransformer t) {
		transformer = t;
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Releasing the menu key toggles the mode; the event is still passed to the base class.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
			//切换图片的显示模式
			changeImageScaleMode();
		}
		return super.onKeyEvent(event);
	}

	private String switchMode(String mode) {
		return MODE_FIXED.equals(mode) ? MODE_SCALE : MODE_FIXED;
	}

	private void changeImageScaleMode() {
		// The stored value decides the new mode. Clearing the whole domain drops every image
		// cached under the old mode before the new mode is stored.
		String s1 = cacheDomain.getAsString("current_scale_mode");
		if (TextUtils.isEmpty(s1)) {
			s1 = MODE_SCALE;
		}
		currentMode = switchMode(s1);
		cacheDomain.clear();
		cacheDomain.put("current_scale_mode", currentMode);
		XulToast.showToast(App.getAppContext(), MODE_SCALE.equals(currentMode) ? "拉伸模式" : "自适应模式");
	}

	/**
	 * Load state for one URL; as an inner class it can set imageChanged and mark its render's view
	 * dirty.
	 */
	class DrawableInfo extends XulRenderDrawableItem {
		XulDrawable drawable = null;
		/**
		 * The loading flag, failure time and failure count feed the retry back-off in
		 * collectPendingImageItem, and onImageReady updates them.
		 */
		volatile boolean _isLoading = false;
		long mLoadEndTime = 0;
		volatile long _lastLoadFailedTime = 0;
		volatile int _loadFailedCounter = 0;

		public DrawableInfo(String imgUrl) {
			url = imgUrl;
		}

		public XulDrawable prepareBitmap() {
			XulDrawable bmp = drawable;
			if (TextUtils.isEmpty(url)) {
				return drawable;
			}
			// When the drawable is missing or recycled, the worker's drawable cache is tried. If
			// that fails, imageChanged is set so that a new load is scheduled, and the stale
			// field, possibly null, is returned.
			if (bmp == null || bmp.isRecycled()) {//bitmap无效
				bmp = XulWorker.loadDrawableFromCache(url);//预初始化一下bitmap
				if (bmp == null) {//缓存的bitmap无效
					imageChanged = true;
					return drawable;
				} else if (bmp.isRecycled()) {
					imageChanged = true;
					return drawable;
				}

				setBitmap(bmp);//成功获取到缓存的bitmap
			}
			return bmp;
		}

		void setBitmap(XulDrawable bitmap) {
			if (drawable != bitmap) {
				drawable = bitmap;
			}
		}

		@Override
		public void onImageReady(final XulDrawable bmp) {
			Log.d(TAG, "DrawableInfo onImageReady()");
			_isLoading = false;
			mLoadEndTime = XulUtils.timestamp();
			// A success resets the failure count and requests a layout update; a null result
			// stamps the failure time and raises the count. The same drawable again only marks the
			// view dirty.
			if (!TextUtils.isEmpty(url)) {//data prepared
				if (bmp == null) {
					_lastLoadFailedTime = XulUtils.timestamp();
					++_loadFailedCounter;//累加加载错误的计数器
				} else if (drawable != bmp) {//need setup
					setBitmap(bmp);
					_lastLoadFailedTime = 0;
					_loadFailedCounter = 0;
					setUpdateLayout();
				}
				markDirtyView();
			}
		}
	}
}
