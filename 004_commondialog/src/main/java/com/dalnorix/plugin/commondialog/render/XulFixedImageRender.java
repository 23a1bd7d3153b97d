/*
 * Renders an item of type fixed_logo as a single image taken from its img.0 attribute, scaled to
 * fit the view. syncData creates a new DrawableItem whenever the URL changes and sets imgChanged.
 * collectPendingImageItem then offers that item for loading, throttled by its failure count and
 * last failure time. The item's onImageReady stores the drawable, resets the counters, marks the
 * view dirty and clears imgChanged. draw paints whatever drawable the current item holds.
 */
package com.dalnorix.plugin.commondialog.render;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulRenderDrawableItem;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

public class XulFixedImageRender extends XulViewRender {
	/**
	 * Minimum wait in ms after a failed load: 5000 while there have been fewer than three
	 * failures, and 30 minutes after that.
	 */
	public static final int LOAD_FAIL_RETRY_INTERVAL = 5000;
	public static final int LOAD_FAIL_RETRY_INTERVAL_MORE = 30 * 60 * 1000; // 30m

	private String img;
	private boolean imgChanged = false;
	private XulFixedImageRender.DrawableItem item;

	public XulFixedImageRender(XulRenderContext _context, XulView _view) {
		super(_context, _view);
	}

	@Override
	public int getDefaultFocusMode() {
		return 4;
	}

	public static void register() {
		XulRenderFactory.registerBuilder("item", "fixed_logo", new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext context, XulView view) {
				return new XulFixedImageRender(context, view);
			}
		});
	}

	@Override
	public void syncData() {
		super.syncData();
		img = _view.getAttrString("img.0");
		// The same URL keeps the current item, with its drawable and failure counters.
		if (item != null && TextUtils.equals(item.url, img)) {
			return;
		}
		// A new item for a changed image resets the failure counters and loading state and requests a
		// fresh load.
		item = new DrawableItem(img);
		imgChanged = true;
	}

	@Override
	public void draw(XulDC dc, Rect clip, int xBase, int yBase) {
		super.draw(dc, clip, xBase, yBase);
		if (item == null || item.drawable == null) {
			return;
		}

		final XulDrawable bmp = item.drawable;

		final float mImgWidth = bmp.getWidth();
		final float mImgHeight = bmp.getHeight();

		RectF srcRect = new RectF(0, 0, mImgWidth, mImgHeight);
		RectF dstRect = getAnimRect();
		XulUtils.offsetRect(dstRect, _screenX + xBase, _screenY + yBase);

		float boundsW = dstRect.width();
		float boundsH = dstRect.height();
		float imgW = srcRect.width();
		float imgH = srcRect.height();

		RectF drawRect = new RectF(dstRect);

		float centralX = dstRect.centerX();
		float centralY = dstRect.centerY();

		// fit inside the view keeping the aspect ratio: vertically centred, or left-aligned
		if (imgW / imgH >= boundsW / boundsH) {
			float newH = boundsW * imgH / imgW;
			drawRect.top = centralY - newH / 2;
			drawRect.bottom = centralY + newH / 2;
			updateViewAttr(boundsW);
		} else {
			float newW = boundsH * imgW / imgH;
			drawRect.right = drawRect.left + newW;
			updateViewAttr(newW);
		}
		dc.drawBitmap(bmp, drawRect, null);
	}

	private void updateViewAttr(float newW) {
	}

	@Override
	public XulWorker.DrawableItem collectPendingImageItem() {
		if (imgChanged) {
			// An item already being loaded, or one with no URL, is not offered again.
			if (item == null || item.isLoading || TextUtils.isEmpty(item.url)) {
				return super.collectPendingImageItem();
			}

			long now = XulTime.currentTimeMillis();
			// lastLoadFailedTime starts at zero, so a first attempt is never delayed. After a
			// third failure at time t, the next try waits until t + 1,800,000 ms.
			if (item.loadFailedCounter < 3) {
				if ((now - item.lastLoadFailedTime) < LOAD_FAIL_RETRY_INTERVAL) {
					return super.collectPendingImageItem();
				}
			} else if ((now - item.lastLoadFailedTime) < LOAD_FAIL_RETRY_INTERVAL_MORE) {
				return super.collectPendingImageItem();
			}

			// Marked before returning so later passes skip the item until onImageReady clears the
			// flag.
			item.isLoading = true;
			item.reusable = true;

			RectF loadRect = getAnimRect();
			// The target size is the view's current rectangle, truncated to whole pixels.
			item.setTargetSize((int) loadRect.width(), (int) loadRect.height());
			XulLog.d("XulFixedImageRender", "start load image " + item.width + " x " + item.height + "  " + item.url);
			return item;
		} else
			return super.collectPendingImageItem();
	}

	private class DrawableItem extends XulRenderDrawableItem {
		private XulDrawable drawable;

		/**
		 * Volatile so that writes from onImageReady are visible to the reads in
		 * collectPendingImageItem.
		 */
		public volatile boolean isLoading = false;
		public volatile long mLoadEndTime = 0;
		public volatile long lastLoadFailedTime = 0;
		public volatile int loadFailedCounter = 0;

		public DrawableItem(String _url) {
			url = _url;
		}

		public void setTargetSize(int width, int height) {
			this.height = height;
			this.width = width;
		}

		@Override
		public void onImageReady(XulDrawable drawable) {
			super.onImageReady(drawable);

			// Loading is cleared first, so a failed load becomes eligible for the timed retry in
			// collectPendingImageItem.
			isLoading = false;
			mLoadEndTime = XulUtils.timestamp();
			if (TextUtils.isEmpty(url)) {
				return;
			}
			// A failure leaves imgChanged set, so the retry gate decides when the item is offered
			// again.
			if (drawable == null) {
				markError();
				return;
			}
			if (this.drawable != drawable) {
				this.drawable = drawable;
				lastLoadFailedTime = 0;
				loadFailedCounter = 0;
				XulFixedImageRender.this.markDirtyView();
				// Only the render's current item clears imgChanged, so a late result for a
				// replaced item leaves the new one pending.
				if (XulFixedImageRender.this.item == this) {
					XulFixedImageRender.this.imgChanged = false;
				}
			}
		}

		private synchronized void markError() {
			loadFailedCounter += 1;
			lastLoadFailedTime = XulTime.currentTimeMillis();
		}
	}
}
