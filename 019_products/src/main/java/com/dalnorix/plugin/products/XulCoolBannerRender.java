/*
 * Renders a rotating banner for an "item" view: a front poster between two side posters, optional
 * indicator marks, and an automatic slide every five seconds. syncData reads poster sizes and the
 * image list from view attributes and binding data, builds one DrawableInfo per URL and seeds the
 * showingTemp window. moveLeft and moveRight shift that window around the front item's index and
 * start ChangeItemAnimation. The animation's eased percent then drives the rectangles and alphas
 * that drawItems and getDrawingRect compute. Images load lazily: prepareBitmap checks the cache
 * while drawing and sets imageChanged, collectPendingImageItem hands one item at a time to the
 * loader, and onImageReady stores the result and repaints.
 */
package com.dalnorix.plugin.products;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.dalnorix.xul.Graphics.XulBitmapDrawable;
import com.dalnorix.xul.Graphics.XulColorDrawable;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Render.Drawer.IXulAnimation;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.Utils.XulRenderDrawableItem;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class XulCoolBannerRender extends XulViewRender {
	/**
	 * Set by DrawableInfo.prepareBitmap when an item has no usable drawable in the cache, and read
	 * by collectPendingImageItem to decide whether to scan _content for a download. It is cleared
	 * only once no item still needs an image.
	 */
	private boolean imageChanged;
	/**
	 * Fallback image from "poster.default", drawn by DrawingItem.draw for any poster whose own
	 * drawable is missing. It is null when that attribute is absent.
	 */
	private DrawableInfo background;

	public int getDefaultFocusMode() {
		return 4;
	}

	class IndicatorDrawableInfo extends BkgDrawableInfo {
		String _url;
		int _width = 0;
		int _height = 0;

		volatile boolean _isLoading = false;
		volatile boolean _isRecycled = false;
		volatile long _lastLoadFailedTime = 0;
		volatile int _loadFailedCounter = 0;
		XulDrawable _bmp = null;

		/**
		 * On success, stores the drawable and resets the failure bookkeeping. On failure, records
		 * the time and bumps the counter. A result that arrives after the item was recycled is
		 * dropped without a repaint.
		 */
		@Override
		public void onImageReady(XulDrawable bmp) {
			_isLoading = false;
			if (_isRecycled) {
				return;
			}

			if (bmp == null) {
				_lastLoadFailedTime = XulUtils.timestamp();
				_loadFailedCounter++;
			} else {
				_bmp = bmp;
				_lastLoadFailedTime = 0;
				_loadFailedCounter = 0;
			}
			markDirtyView();
		}
	}

	class BkgDrawableInfo extends XulRenderDrawableItem {
		String _url;
		volatile boolean isLoading = false;
		volatile boolean forceReload = false;
		volatile boolean isRecycled = false;
		volatile long lastLoadFailedTime = 0;
		volatile long loadFailedCounter = 0;
		XulDrawable drawable = null;

		/**
		 * Always clears both loading flags first, so the item can be requested again even when the
		 * result is discarded because the item was recycled.
		 */
		@Override
		public void onImageReady(XulDrawable bmp) {
			isLoading = false;
			forceReload = false;

			if (isRecycled) {
				return;
			}

			if (bmp == null) {
				lastLoadFailedTime = XulUtils.timestamp();
				loadFailedCounter++;
			} else {
				drawable = bmp;
				lastLoadFailedTime = 0;
				loadFailedCounter = 0;
			}
			// Only checked when assertions are enabled: the key kept in _url must still match the
			// url the base item was loaded with.
			assert _url.equals(url);
			markDirtyView();
		}
	}

	/**
	 * Single background thread used only to fire the auto-slide timer; destroy shuts it down.
	 */
	private final ScheduledExecutorService scheduledExecutor;
	private final float xScalar;
	private final float yScalar;
	public static final int ANIMATION_DURATION = 400;

	/**
	 * Sets up scalars, paints and the scaled view size before syncData runs, because
	 * calculatePosition later reads viewWidth and viewHeight.
	 */
	public XulCoolBannerRender(XulRenderContext ctx, XulView view) {
		super(ctx, view);

		animation.setDuration(ANIMATION_DURATION);

		xScalar = ctx.getXScalar();
		yScalar = ctx.getYScalar();

		initPaint();
		initRenderParams(view);

		scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		// The first slide fires after 3 s, then every 5 s. It does not check isRunning, so it
		// interrupts any animation in progress through moveRight's stopAnimation.
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// The move is handed to the render context's uiRun rather than run on the executor
				// thread, so it does not touch showingTemp or the animation directly from the
				// timer.
				ctx.uiRun(new Runnable() {
					@Override
					public void run() {
						moveRight();
					}
				});
			}
		}, 3, 5, TimeUnit.SECONDS);
	}

	@Override
	public void destroy() {
		super.destroy();
		if (scheduledExecutor != null) {
			scheduledExecutor.shutdown();
		}
	}

	/**
	 * Maps the "item" tag with render type "cool_banner" to this class. It must run before such
	 * views are built for the factory to pick this render.
	 */
	public static void register() {
		XulRenderFactory.registerBuilder("item", CUSTOM_RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				assert (view instanceof XulItem);

				return new XulCoolBannerRender(ctx, (XulItem) view);
			}
		});
	}

	private float adaptWidth(int mWidth) {
		return mWidth * xScalar;
	}

	private float adaptHeight(int mHeight) {
		return mHeight * yScalar;
	}

	/**
	 * Rebuilds _content from itemImageUrls on every sync, with each entry's _idx equal to its
	 * position. If parseBindingData found no data, the previous URL list is reused.
	 */
	@Override
	public void syncData() {
		super.syncData();
		initViewAttr();
		_contentSize = itemImageUrls.size();
		_content = new DrawableInfo[_contentSize];
		int index = 0;
		for (String url : itemImageUrls) {
			_content[index] = new DrawableInfo(index, url);
			index++;
		}
		initFillData();
	}

	/**
	 * Fills the three visible slots (left, front, right) from the start of _content. With fewer
	 * than three items, entries repeat: two items give [c0, c1, c0], one item gives [c0, c0, c0].
	 * With zero items the old slots are left alone, but draw and the move methods skip them
	 * because _contentSize is 0.
	 */
	private void initFillData() {
		if (_contentSize >= 3) {
			showingTemp[0] = _content[0];
			showingTemp[1] = _content[1];
			showingTemp[2] = _content[2];
		} else if (_contentSize == 2) {
			showingTemp[0] = _content[0];
			showingTemp[1] = _content[1];
			showingTemp[2] = _content[0];
		} else if (_contentSize == 1) {
			showingTemp[0] = _content[0];
			showingTemp[1] = _content[0];
			showingTemp[2] = _content[0];
		}
	}

	private void initViewAttr() {
		XulAttr attrPosterWidth = _view.getAttr("poster.1.width");
		XulAttr attrPosterHeight = _view.getAttr("poster.1.height");
		XulAttr attrPoster2Width = _view.getAttr("poster.2.width");
		XulAttr attrPoster2Height = _view.getAttr("poster.2.height");
		XulAttr attrPosterImages = _view.getAttr("poster.image");
		XulAttr attrPosterDefault = _view.getAttr("poster.default");
		// Index 10 only tags this DrawableInfo; it is never looked up in _content.
		background = attrPosterDefault == null ? null : new DrawableInfo(10, attrPosterDefault.getStringValue());

		calculatePosition(attrPosterWidth, attrPosterHeight, attrPoster2Width, attrPoster2Height);

		if (attrPosterImages != null) {
			String newUrl = attrPosterImages.getStringValue();
			String imgBindingName = attrPosterImages.getBinding();
			Log.d(TAG, "attrPosterImages： newUrl=" + newUrl + ";imgBindingName=" + imgBindingName);
			parseBindingData(imgBindingName);
		}
		XulAttr indicatorAttr = _view.getAttr(XulPropNameCache.TagId.INDICATOR);
		// The indicator is built only when the boolean "indicator" attribute parses to true.
		// Otherwise _indicator is null and drawIndicator returns at once.
		if (indicatorAttr != null && ((XulPropParser.xulParsedProp_booleanValue) indicatorAttr.getParsedValue()).val) {
			_indicator = new indicatorInfo();
			XulAttr indicatorStyle1 = _view.getAttr(XulPropNameCache.TagId.INDICATOR_STYLE);
			XulAttr indicatorGap = _view.getAttr(XulPropNameCache.TagId.INDICATOR_GAP);
			XulAttr indicatorAlign = _view.getAttr(XulPropNameCache.TagId.INDICATOR_ALIGN);
			int arIndex = 0;
			String style;
			String[] ar;
			{
				// The style string is comma-separated: an optional leading non-negative number for
				// vertical alignment, then a style ("dot" or "dash") with its numbers that sets
				// both focus and normal marks, then an optional second style that overrides the
				// normal marks only. For example, "0.5,dot,8,2" gives indicatorAlign 0.5, size 8,
				// padding 2 and the default colour. An empty string keeps the indicatorInfo
				// defaults.
				String styleInfo = indicatorStyle1 == null ? null : (indicatorStyle1.getStringValue());
				if (!TextUtils.isEmpty(styleInfo)) {
					float indicatorAlign1;
					ar = styleInfo.split(",");
					// A first token that does not parse to a number ≥ 0 is not consumed, so the
					// string may start directly with the style name.
					if (ar.length > arIndex) {
						indicatorAlign1 = XulUtils.tryParseFloat(ar[arIndex], -1.0f);
						if (indicatorAlign1 >= 0) {
							_indicator.indicatorAlign = indicatorAlign1;
							arIndex++;
						}
					}
					if (arIndex < ar.length) {
						style = ar[arIndex++];
					} else {
						style = null;
					}
					String sz, pos, clr;
					double size, ch, cw, pad;
					int color;
					if ("dot".equals(style)) {
						_indicator.normalStyle = _indicator.focusStyle = indicatorStyle.STYLE_DOT;
						if (arIndex < ar.length) {
							sz = ar[arIndex++];
						} else {
							sz = "4";
						}
						size = XulUtils.tryParseFloat(sz, 4.0f);

						if (arIndex < ar.length) {
							pos = ar[arIndex++];
						} else {
							pos = "0";
						}
						pad = XulUtils.tryParseFloat(pos, 0.0f);

						if (arIndex < ar.length) {
							clr = ar[arIndex++];
						} else {
							clr = "FFFFFFFF";
						}
						color = (int) XulUtils.tryParseHex(clr, 0xFFFFFFFF);

						// Dots get a height of 0.6 times their width, scaled on separate axes;
						// with size 8 and both scalars at 1, Cx is 8 and Cy is 4.8.
						_indicator.normalCx = _indicator.focusCx = (float) (xScalar * size);
						_indicator.normalCy = _indicator.focusCy = (float) (yScalar * size * 0.6f);
						_indicator.normalPadding = _indicator.focusPadding = (float) (xScalar * pad);
						_indicator.normalColor = _indicator.focusColor = color;
					} else if ("dash".equals(style)) {
						_indicator.normalStyle = _indicator.focusStyle = indicatorStyle.STYLE_DASH;

						if (arIndex < ar.length) {
							sz = ar[arIndex++];
						} else {
							sz = "4";
						}
						cw = XulUtils.tryParseFloat(sz, 4.0f);

						if (arIndex < ar.length) {
							sz = ar[arIndex++];
						} else {
							sz = "4";
						}
						ch = XulUtils.tryParseFloat(sz, 4.0f);

						if (arIndex < ar.length) {
							pos = ar[arIndex++];
						} else {
							pos = "0";
						}
						pad = XulUtils.tryParseFloat(pos, 0.0f);

						if (arIndex < ar.length) {
							clr = ar[arIndex++];
						} else {
							clr = "FFFFFFFF";
						}
						color = (int) XulUtils.tryParseHex(clr, 0xFFFFFFFF);

						_indicator.normalCx = _indicator.focusCx = (float) (xScalar * cw);
						_indicator.normalCy = _indicator.focusCy = (float) (yScalar * ch);
						// Normal dashes are shrunk to 80% of the width and 60% of the height of
						// the focused dash, so the current item stands out when only one style is
						// given.
						_indicator.normalCx *= 0.8f;
						_indicator.normalCy *= 0.6f;
						_indicator.normalPadding = _indicator.focusPadding = (float) (xScalar * pad);
						_indicator.normalColor = _indicator.focusColor = color;
					}
					if (arIndex < ar.length) {
						style = ar[arIndex++];
					} else {
						style = null;
					}
					if ("dot".equals(style)) {
						_indicator.normalStyle = indicatorStyle.STYLE_DOT;

						if (arIndex < ar.length) {
							sz = ar[arIndex++];
						} else {
							sz = "4";
						}
						size = XulUtils.tryParseFloat(sz, 4.0f);

						if (arIndex < ar.length) {
							pos = ar[arIndex++];
						} else {
							pos = "0";
						}
						pad = XulUtils.tryParseFloat(pos, 0.0f);

						if (arIndex < ar.length) {
							clr = ar[arIndex++];
						} else {
							clr = "FFFFFFFF";
						}
						color = (int) XulUtils.tryParseHex(clr, 0xFFFFFFFF);

						// Unlike the first dot style, the override makes normal dots square, using
						// xScalar for both sides and no 0.6 factor.
						_indicator.normalCx = _indicator.normalCy = (float) (xScalar * size);
						_indicator.normalPadding = (float) (xScalar * pad);
						_indicator.normalColor = color;
					} else if ("dash".equals(style)) {
						_indicator.normalStyle = indicatorStyle.STYLE_DASH;

						if (arIndex < ar.length) {
							sz = ar[arIndex++];
						} else {
							sz = "4";
						}
						cw = XulUtils.tryParseFloat(sz, 4.0f);

						if (arIndex < ar.length) {
							sz = ar[arIndex++];
						} else {
							sz = "4";
						}
						ch = XulUtils.tryParseFloat(sz, 4.0f);

						if (arIndex < ar.length) {
							pos = ar[arIndex++];
						} else {
							pos = "0";
						}
						pad = XulUtils.tryParseFloat(pos, 0.0f);

						if (arIndex < ar.length) {
							clr = ar[arIndex++];
						} else {
							clr = "FFFFFFFF";
						}
						color = (int) XulUtils.tryParseHex(clr, 0xFFFFFFFF);

						_indicator.normalCx = (float) (xScalar * cw);
						_indicator.normalCy = (float) (yScalar * ch);
						_indicator.normalPadding = (float) (xScalar * pad);
						_indicator.normalColor = color;
					}
				}
			}
			// The gap defaults to 12 design units and is scaled by xScalar, so "10" with xScalar
			// 1.5 becomes 15 pixels.
			_indicator.gap = XulUtils.roundToInt(XulUtils.tryParseInt(indicatorGap != null ? indicatorGap.getStringValue() : "12", 12) * xScalar);
			// Default alignment centres the indicator row horizontally and puts it at the bottom
			// of the client area; the float-array attribute may override either value.
			float alignx = 0.5f;
			float aligny = 1.0f;
			if (indicatorAlign != null) {
				XulPropParser.xulParsedProp_FloatArray tmp = (XulPropParser.xulParsedProp_FloatArray) indicatorAlign.getParsedValue();
				alignx = tmp.tryGetVal(0, alignx);
				aligny = tmp.tryGetVal(1, aligny);
			}
			_indicator.xAlign = alignx;
			_indicator.yAlign = aligny;
		} else {
			_indicator = null;
		}
	}

	private void initRenderParams(XulView view) {
		viewWidth = (int) (view.getWidth() * xScalar);
		viewHeight = (int) (view.getHeight() * yScalar);
	}

	/**
	 * Collects image URLs from each binding root by walking its children from the first one while
	 * their name equals the binding name of "poster.image". The walk stops at the first child with
	 * another name, so for children image, image, title, image, only the first two are taken.
	 * Empty or missing data returns before the list is cleared, which keeps the old URLs.
	 */
	private void parseBindingData(String imageBindingName) {
		_view.getBinding();
		ArrayList<XulDataNode> rootData = _view.getBindingData();
		if (rootData == null || rootData.size() == 0) {
			return;
		}
		itemImageUrls.clear();
		for (XulDataNode xulDataNode : rootData) {
			XulDataNode firstChild = xulDataNode.getFirstChild();
			while (firstChild != null && imageBindingName.equals(firstChild.getName())) {
				String img_url = firstChild.getValue();
				itemImageUrls.add(img_url);
				firstChild = firstChild.getNext();
			}
		}
	}

	/**
	 * All four poster size attributes are required; a missing one throws, and an unparsable value
	 * becomes 0. The front poster is centred in the client area; the side posters sit flush with
	 * the left and right edges of the animation rect and are centred vertically. For example, with
	 * a client width of 1000, a front width of 600 and a left edge of 0, frontRect starts at x =
	 * 200.
	 */
	private void calculatePosition(XulAttr attrPosterWidth, XulAttr attrPosterHeight, XulAttr attrPoster2Width, XulAttr attrPoster2Height) {
		if (attrPosterWidth == null) {
			throw new IllegalArgumentException("poster.1.width must be set");
		}
		int frontItemWidth = XulUtils.roundToInt(adaptWidth(XulUtils.tryParseInt(attrPosterWidth.getStringValue(), 0)));

		if (attrPosterHeight == null) {
			throw new IllegalArgumentException("poster.1.height must be set");
		}
		int frontItemHeight = XulUtils.roundToInt(adaptHeight(XulUtils.tryParseInt(attrPosterHeight.getStringValue(), 0)));
		if (attrPoster2Width == null) {
			throw new IllegalArgumentException("poster.2.width must be set");
		}

		int secondItemWidth = XulUtils.roundToInt(adaptWidth(XulUtils.tryParseInt(attrPoster2Width.getStringValue(), 0)));
		if (attrPoster2Height == null) {
			throw new IllegalArgumentException("poster.2.height must be set");
		}
		int secondItemHeight = XulUtils.roundToInt(adaptHeight(XulUtils.tryParseInt(attrPoster2Height.getStringValue(), 0)));
		RectF viewRect = getAnimRect();
		float xBase = viewRect.left;
		float yBase = viewRect.top;

		int frontItemX = XulUtils.roundToInt((getClientWidth() - frontItemWidth) / 2f + xBase);
		int frontItemY = XulUtils.roundToInt((getClientHeight() - frontItemHeight) / 2f + yBase);
		int secondItemY = XulUtils.roundToInt((getClientHeight() - secondItemHeight) / 2f + yBase);
		frontRect = new RectF(frontItemX, frontItemY, frontItemX + frontItemWidth, frontItemY + frontItemHeight);
		leftRect = new RectF(xBase, secondItemY, xBase + secondItemWidth, secondItemY + secondItemHeight);
		rightRect = new RectF(viewRect.right - secondItemWidth, secondItemY, viewRect.right, secondItemY + secondItemHeight);
	}

	/**
	 * Padding is scaled by xScalar (or yScalar in the height version) before it is subtracted from
	 * the already scaled view size.
	 */
	private int getClientWidth() {
		Rect padding = getPadding();
		return XulUtils.roundToInt(viewWidth - adaptWidth(padding.left + padding.right));
	}

	private int getClientHeight() {
		Rect padding = getPadding();
		return XulUtils.roundToInt(viewHeight - adaptHeight(padding.top + padding.bottom));
	}

	private void initPaint() {
		secondItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		frontItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		secondItemPaint.setFilterBitmap(true);
		frontItemPaint.setFilterBitmap(true);
	}

	/**
	 * Alpha for the front poster's final overlay pass. It stays 0 for the first 30% of the
	 * animation, then rises linearly to 255; at a percent of 0.65 it gives (0.35 / 0.7) × 255 ≈
	 * 127. At rest the percent is 1, so the overlay is opaque.
	 */
	private int getFrontDisappearAlpha() {
		float percent = animation.getPercent();
		int alpha;
		if (percent < 0.3f) {
			alpha = 0;
		} else {
			percent = (percent - 0.3f) / 0.7f;
			alpha = (int) (255 * percent);
		}
		return alpha;
	}

	/**
	 * Peaks at 200, not 255, so the side poster fading in stays slightly translucent even when the
	 * banner is at rest.
	 */
	private int getNormalAlpha() {
		return (int) (200 * animation.getPercent());
	}

	@Override
	public void draw(XulDC dc, Rect rcDraw, int xOff, int yOff) {
		if (_isInvisible()) {
			return;
		}
		super.drawBackground(dc, rcDraw, xOff, yOff);

		// With no content, the posters and indicator are skipped, which also keeps getDrawable
		// from reading an unfilled window.
		if (_contentSize > 0) {
			drawItems(dc, rcDraw, xOff, yOff);
			drawIndicator(dc, xOff, yOff);
		}
		super.drawBorder(dc, rcDraw, xOff, yOff);
	}

	private void drawIndicator(XulDC dc, int xOff, int yOff) {
		if (_indicator == null) {
			// not draw indicator
			return;
		}
		// Each item gets one mark. The mark for the front item's _idx uses the focus metrics and
		// the others use the normal ones, so the total width assumes exactly one focused mark.
		int counter = _contentSize;

		dc.save();
		dc.translate(_screenX + xOff, _screenY + yOff);
		RectF thisRc = getAnimRect();
		final int indicatorGap = _indicator.gap;
		final int totalHeight = (int) Math.max(_indicator.focusCy, _indicator.normalCy);
		// Width of the row, for example 4 items, gap 12, normal width 7, focus width 10 and no
		// padding: 3 × 19 + 10 = 67.
		final int totalWidth = (int) ((counter - 1) * (indicatorGap
				+ _indicator.normalCx + 2.0f * _indicator.normalPadding
		) + _indicator.focusCx + 2.0f * _indicator.focusPadding);
		int cxOff = (int) ((XulUtils.calRectWidth(thisRc) - totalWidth - _padding.left - _padding.right) * _indicator.xAlign + thisRc.left + _padding.left);
		int cyOff = (int) ((XulUtils.calRectHeight(thisRc) - totalHeight - _padding.top - _padding.bottom) * _indicator.yAlign + thisRc.top + _padding.top);

		Paint paint = XulRenderContext.getDefSolidPaint();
		int currentIdx = currentIndexInContent();
		for (int i = 0; i < counter; ++i) {
			final indicatorStyle style;
			final float cw;
			final float ch;
			final float pad;
			final int color;
			if (i == currentIdx) {
				paint.setColor(_indicator.focusColor);
				style = _indicator.focusStyle;
				cw = _indicator.focusCx;
				ch = _indicator.focusCy;
				pad = _indicator.focusPadding;
				color = _indicator.focusColor;
			} else {
				paint.setColor(_indicator.normalColor);
				style = _indicator.normalStyle;
				cw = _indicator.normalCx;
				ch = _indicator.normalCy;
				pad = _indicator.normalPadding;
				color = _indicator.normalColor;
			}
			if (style == indicatorStyle.STYLE_DOT) {
				paint.setColor(color);
				// The circle is centred horizontally in its slot past the padding, and placed
				// vertically at indicatorAlign times the row height.
				dc.drawCircle(cxOff + cw / 2.0f + pad, cyOff + totalHeight * _indicator.indicatorAlign, cw / 2.0f, paint);
			} else if (style == indicatorStyle.STYLE_DASH) {
				float rx = cxOff + pad;
				float ry = cyOff + (totalHeight - ch) * _indicator.indicatorAlign;
				float radius = Math.min(cw / 2, ch / 2);
				paint.setColor(color);
				dc.drawRoundRect(rx, ry, cw, ch, radius, radius, paint);
			}

			// cxOff is an int, so each compound add truncates the fractional part of the step.
			cxOff += cw + 2.0f * pad;
			cxOff += indicatorGap;
		}
		dc.restore();
	}

	/**
	 * Draw order matters because later draws cover earlier ones. The outgoing slot 3 is painted
	 * only while animating and fades out as 255 minus the normal alpha. Next come the side poster
	 * fading in, then the front and the opposite side poster with the opaque paint. Finally the
	 * front poster is painted again on top with the fade-in alpha. frontItem's info set here is
	 * what currentIndexInContent reads, so the front's _idx updates only on the next draw.
	 */
	private void drawItems(XulDC dc, Rect rcDraw, int xOff, int yOff) {
		DrawableInfo info;
		dc.save();
		dc.translate(_screenX + xOff, _screenY + yOff);
		info = getDrawable(2);
		if (info != null && animation.isRunning()) {
			rightItem.setInfo(info);
			rightItem.setTargetRect(getDrawingRect(2, direction));
			frontItemPaint.setAlpha(255 - getNormalAlpha());
			rightItem.draw(dc, info.drawable, frontItemPaint);
		}
		if (direction > 0) {
			info = getDrawable(1);
			if (info != null) {
				rightItem.setInfo(info);
				rightItem.setTargetRect(getDrawingRect(1, direction));
				frontItemPaint.setAlpha(getNormalAlpha());
				rightItem.draw(dc, info.drawable, frontItemPaint);
			}
			info = getDrawable(0);
			if (info != null) {
				frontItem.setInfo(info);
				frontItem.setTargetRect(getDrawingRect(0, direction));
				frontItem.draw(dc, info.drawable, secondItemPaint);
			}
			info = getDrawable(-1);
			if (info != null) {
				leftItem.setInfo(info);
				leftItem.setTargetRect(getDrawingRect(-1, direction));
				leftItem.draw(dc, info.drawable, secondItemPaint);
			}
		} else {

			info = getDrawable(-1);
			if (info != null) {
				rightItem.setInfo(info);
				rightItem.setTargetRect(getDrawingRect(-1, direction));
				frontItemPaint.setAlpha(getNormalAlpha());
				rightItem.draw(dc, info.drawable, frontItemPaint);
			}
			info = getDrawable(0);
			if (info != null) {
				frontItem.setInfo(info);
				frontItem.setTargetRect(getDrawingRect(0, direction));
				frontItem.draw(dc, info.drawable, secondItemPaint);
			}

			info = getDrawable(1);
			if (info != null) {
				leftItem.setInfo(info);
				leftItem.setTargetRect(getDrawingRect(1, direction));
				leftItem.draw(dc, info.drawable, secondItemPaint);
			}
		}
		info = getDrawable(0);
		if (info != null) {
			frontItem.setInfo(info);
			frontItem.setTargetRect(getDrawingRect(0, direction));
			frontItemPaint.setAlpha(getFrontDisappearAlpha());
			frontItem.draw(dc, info.drawable, frontItemPaint);
		}
		dc.restore();
	}

	/**
	 * Returns the rect for window slot i (-1 left, 0 front, 1 right, 2 outgoing). While animating,
	 * moving slots are interpolated by the eased percent; other slots, and every slot at rest,
	 * copy a fixed rect. Moving right, the old front slides from frontRect to leftRect and the new
	 * front from rightRect to frontRect. Moving left, the new front slides from leftRect to
	 * frontRect and the old front from frontRect to rightRect. direction is never 0, so the
	 * starting rect from getAnimRect is always overwritten for slots -1 to 2.
	 */
	private RectF getDrawingRect(int i, int direction) {
		RectF dst = getAnimRect();
		if (direction > 0) {
			switch (i) {
			case -1:
				if (animation.isRunning()) {
					dst.left = frontRect.left - (frontRect.left - leftRect.left) * animation.getPercent();
					dst.right = frontRect.right - (frontRect.right - leftRect.right) * animation.getPercent();
					dst.top = frontRect.top - (frontRect.top - leftRect.top) * animation.getPercent();
					dst.bottom = frontRect.bottom - (frontRect.bottom - leftRect.bottom) * animation.getPercent();
				} else {
					XulUtils.copyRect(leftRect, dst);
				}
				break;
			case 0:
				if (animation.isRunning()) {
					dst.left = rightRect.left - (rightRect.left - frontRect.left) * animation.getPercent();
					dst.right = rightRect.right - (rightRect.right - frontRect.right) * animation.getPercent();
					dst.top = rightRect.top - (rightRect.top - frontRect.top) * animation.getPercent();
					dst.bottom = rightRect.bottom - (rightRect.bottom - frontRect.bottom) * animation.getPercent();
				} else {
					XulUtils.copyRect(frontRect, dst);
				}
				break;
			case 1:
				XulUtils.copyRect(rightRect, dst);
				break;
			case 2:
				XulUtils.copyRect(leftRect, dst);
				break;
			default:
			}
		} else if (direction < 0) {
			switch (i) {
			case -1:
				XulUtils.copyRect(leftRect, dst);
				break;
			case 0:
				if (animation.isRunning()) {
					dst.left = leftRect.left + (frontRect.left - leftRect.left) * animation.getPercent();
					dst.right = leftRect.right + (frontRect.right - leftRect.right) * animation.getPercent();
					dst.top = leftRect.top + (frontRect.top - leftRect.top) * animation.getPercent();
					dst.bottom = leftRect.bottom + (frontRect.bottom - leftRect.bottom) * animation.getPercent();
				} else {
					XulUtils.copyRect(frontRect, dst);
				}
				break;
			case 1:
				if (animation.isRunning()) {
					dst.left = frontRect.left + (rightRect.left - frontRect.left) * animation.getPercent();
					dst.right = frontRect.right + (rightRect.right - frontRect.right) * animation.getPercent();
					dst.top = frontRect.top + (rightRect.top - frontRect.top) * animation.getPercent();
					dst.bottom = frontRect.bottom + (rightRect.bottom - frontRect.bottom) * animation.getPercent();
				} else {
					XulUtils.copyRect(rightRect, dst);
				}
				break;
			case 2:
				XulUtils.copyRect(rightRect, dst);
				break;
			default:
			}
		}
		return dst;
	}

	/**
	 * Slot i maps to showingTemp[i + 1], so i ranges from -1 to 2. Every fetch also asks the item
	 * to refresh its drawable from the cache, which is how drawing triggers downloads.
	 */
	private DrawableInfo getDrawable(int i) {
		DrawableInfo info = showingTemp[i + 1];
		if (info != null)
			info.prepareBitmap();
		return info;
	}

	/**
	 * Builds the new window to the left of the current front, wrapping below 0. With three items
	 * and front 0, the result is right = c0, front = c2, left = c1, and the old right moves to
	 * slot 3 to fade out. Any running animation is stopped first, so the new one starts from
	 * percent 0.
	 */
	public void moveLeft() {
		if (_contentSize > 0) {
			if (DEBUG_LOG) {
				Log.d(TAG, "bannerDebug:" + _contentSize + " " + showingTemp[0]._idx + " " + showingTemp[1]._idx + " " + showingTemp[2]._idx);
			}
			direction = -1;
			showingTemp[3] = showingTemp[2];
			int index = currentIndexInContent();
			showingTemp[2] = _content[index];
			if (index - 1 < 0) {
				index = _contentSize - 1;
			} else {
				index -= 1;
			}
			showingTemp[1] = _content[index];
			if (index - 1 < 0) {
				index = _contentSize - 1;
			} else {
				index -= 1;
			}
			showingTemp[0] = _content[index];
			animation.stopAnimation();
			addAnimation(animation);
			animation.startAnimation();
		}
	}

	/**
	 * Mirror of moveLeft, wrapping at _contentSize. With three items and front 1, the result is
	 * left = c1, front = c2, right = c0, and the old left moves to slot 3.
	 */
	public void moveRight() {
		if (_contentSize > 0) {
			if (DEBUG_LOG) {
				Log.d(TAG, "bannerDebug:" + _contentSize + " " + showingTemp[0]._idx + " " + showingTemp[1]._idx + " " + showingTemp[2]._idx);
			}
			direction = +1;
			showingTemp[3] = showingTemp[0];
			int index = currentIndexInContent();
			showingTemp[0] = _content[index];
			if (index + 1 == _contentSize) {
				index = 0;
			} else {
				index += 1;
			}
			showingTemp[1] = _content[index];
			if (index + 1 == _contentSize) {
				index = 0;
			} else {
				index += 1;
			}
			showingTemp[2] = _content[index];
			animation.stopAnimation();
			addAnimation(animation);
			animation.startAnimation();
		}
	}

	/**
	 * Before the first draw, frontItem has no info and this returns 0, even though initFillData
	 * placed _content[1] in the front slot when there are three or more items.
	 */
	private int currentIndexInContent() {
		DrawableInfo info = frontItem.info;
		if (info == null) {
			return 0;
		}
		return info._idx;
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Key presses are ignored while an animation runs and are then not consumed, unlike the
		// timer, which always restarts the slide.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (!animation.isRunning()) {
					moveLeft();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (!animation.isRunning()) {
					moveRight();
					return true;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	@Override
	public XulWorker.DrawableItem collectPendingImageItem() {
		XulWorker.DrawableItem result;
		// 获取下载图片列表
		if (_isDataChanged() || _isLayoutChanged()) {
			return super.collectPendingImageItem();
		}
		// The background is requested again whenever it has no drawable and no load in flight, or
		// when its drawable has been recycled.
		if (background != null) {
			if (!background._isLoading && background.drawable == null) {
				background._isLoading = true;
				background.url = background.imgUrl;
				background.mLoadBeginTime = XulUtils.timestamp();
				return background;
			}
			if (background.drawable != null && background.drawable.isRecycled()) {
				background._isLoading = true;
				background.url = background.imgUrl;
				background.mLoadBeginTime = XulUtils.timestamp();
				return background;
			}
		}
		if (_content == null) {
			return super.collectPendingImageItem();
		}
		if (_content.length == 0 || _content[0] == null) {
			return super.collectPendingImageItem();
		}
		if (imageChanged) {
			// This local shadows the field. It becomes true only for an item that still needs an
			// image but was skipped by the failure throttle or returned. The field is written only
			// when the loop ends without returning, so it clears once every item is loading, has
			// no URL or holds a live drawable.
			boolean imageChanged = false;
			long currentTimestamp = XulUtils.timestamp();
			for (DrawableInfo itemInfo : _content) {
				if (itemInfo == null) {
					continue;
				}
				if (itemInfo._isLoading || TextUtils.isEmpty(itemInfo.imgUrl)
						|| (itemInfo.drawable != null && !itemInfo.drawable.isRecycled())) {
					continue;
				}
				imageChanged = true;
				// Retries wait 5 s after a failure, or 30 minutes after three or more failures. A
				// never-failed item has a failure time of 0 and passes at once.
				int failthreshhold = 5 * 1000; // 5 secs
				if (itemInfo._loadFailedCounter >= 3) {
					failthreshhold = 30 * 60 * 1000; // / 将阀值调大半个小时
				}
				if (currentTimestamp - itemInfo._lastLoadFailedTime < failthreshhold) {
					continue;
				}
				itemInfo.setRoundRect(mPosterRadiusX, mPosterRadiusY);
				itemInfo._isLoading = true;
				itemInfo.url = itemInfo.imgUrl;
				itemInfo.mLoadBeginTime = XulUtils.timestamp();

				return itemInfo;
			}
			this.imageChanged = imageChanged;

		}
		result = super.collectPendingImageItem();
		return result;
	}

	/**
	 * One poster slot's image state. _idx is its position in _content, which drives the indicator
	 * focus and the wrap-around in the move methods. imgUrl is the source URL, and the url
	 * inherited from the base item is set from it only when a load is requested.
	 */
	class DrawableInfo extends XulRenderDrawableItem {
		private int _idx = -1;

		XulDrawable drawable = null;
		String imgUrl = "";

		volatile boolean _isLoading = false;

		long mLoadBeginTime = 0;
		long mLoadEndTime = 0;
		volatile long _lastLoadFailedTime = 0;
		volatile int _loadFailedCounter = 0;

		public DrawableInfo(int idx, String s) {
			_idx = idx;
			imgUrl = s;
		}

		/**
		 * Returns the current drawable or a cache hit, and stores the hit. A cache miss, or a
		 * cached but recycled drawable, sets the outer imageChanged so collectPendingImageItem
		 * will queue a download. An empty URL returns whatever drawable is held without touching
		 * the cache.
		 */
		public XulDrawable prepareBitmap() {
			XulDrawable bmp = drawable;
			if (TextUtils.isEmpty(imgUrl)) {
				return bmp;
			}

			if (bmp == null || bmp.isRecycled()) {
				bmp = XulWorker.loadDrawableFromCache(imgUrl);
				if (bmp != null) {
					setBitmap(bmp);
					if (bmp.isRecycled()) {
						imageChanged = true;
					}
				} else {
					imageChanged = true;
					bmp = null;
				}
			}

			return bmp;
		}

		void setBitmap(XulDrawable drawable) {
			if (this.drawable == drawable) {
				return;
			}
			this.drawable = drawable;
		}

		/**
		 * A failed load records the time and count used by the retry throttle. A new drawable
		 * resets them and requests a layout update. The same drawable delivered again changes
		 * nothing, but the view is repainted in every case except a null imgUrl.
		 */
		@Override
		public void onImageReady(XulDrawable bmp) {
			_isLoading = false;
			mLoadEndTime = XulUtils.timestamp();
			if (imgUrl == null) {
				return;
			}

			if (bmp == null) {
				_lastLoadFailedTime = XulUtils.timestamp();
				_loadFailedCounter++;
			} else {
				if (drawable != bmp) {
					setBitmap(bmp);
					_lastLoadFailedTime = 0;
					_loadFailedCounter = 0;
					setUpdateLayout();
				}
			}
			markDirtyView();
		}
	}

	class DrawingItem {
		private RectF targetRect;
		private DrawableInfo info;

		/**
		 * Falls back from the item's drawable to the background image, then to a semi-transparent
		 * black colour block, so an empty slot still shows a placeholder. Drawable types other
		 * than bitmap and colour are skipped. A null targetRect draws nothing.
		 */
		void draw(XulDC dc, XulDrawable drawable, Paint paint) {
			if (targetRect == null) {
				return;
			}

			if (drawable == null) {
				if (background != null) {
					drawable = background.drawable;
				}
			}
			if (drawable == null) {
				drawable = new XulColorDrawable(Color.parseColor("#7F000000"), 0, 0);
			}

			if (drawable instanceof XulBitmapDrawable || drawable instanceof XulColorDrawable) {
				drawable.draw(dc.getCanvas(), null, targetRect, paint);
			}
		}

		void setTargetRect(RectF targetRect) {
			this.targetRect = targetRect;
		}

		public void setInfo(DrawableInfo info) {
			this.info = info;
		}
	}

	/**
	 * Drives the slide transition. startAnimation records the start time; each updateAnimation
	 * eases the elapsed time into percent and repaints until percent reaches 1. Stopping a running
	 * animation early also fires the "StopSlide" page action, which a normal finish in
	 * updateAnimation does not. percent keeps its last value between animations, so it reads 1 at
	 * rest.
	 */
	class ChangeItemAnimation implements IXulAnimation {
		private static final float DEF_ANIMATION_DURATION = 1000;
		boolean running = false;
		float _progress;
		long beginTimestamp;
		float duration;
		private volatile float percent = 1.0f;

		@Override
		public boolean updateAnimation(long timestamp) {
			if (!running) {
				return false;
			}
			boolean AnimationFinished = updateAnimationProgress(timestamp);
			markDirtyView();

			running = !AnimationFinished;
			if (AnimationFinished) {
				onAnimationFinished(true);
				markDirtyView();
			}
			return running;
		}

		public void notifyAnimationFinished() {
			_view.getOwnerPage();
			XulPage.invokeActionNoPopup(_view, "StopSlide");
		}

		boolean updateAnimationProgress(long timestamp) {
			long diff = timestamp - beginTimestamp;
			if (diff < 0) {
				diff = 0;
			}
			if (diff > duration) {
				diff = (long) duration;
			}
			_progress = (float) diff;

			// Cosine ease-in-out over the clamped elapsed time: 0 ms gives cos(π)/2 + 0.5 = 0,
			// half the duration gives 0.5, and the full duration gives 1.
			float t = (float) (Math.cos(Math.PI * (1.f + diff / duration)) / 2.f + 0.5f);
			if (t > 1.0f) {
				t = 1.0f;
			}
			percent = t;
			return percent >= 1.0f;
		}

		public float getPercent() {
			return percent;
		}

		public void setDuration(float duration) {
			this.duration = duration;
		}

		@Override
		public void startAnimation() {
			// A duration that is zero or negative falls back to 1000 ms; the constructor sets 400
			// ms.
			if (duration <= 0) {
				duration = DEF_ANIMATION_DURATION;
			}
			running = true;
			beginTimestamp = animationTimestamp();
		}

		@Override
		public void stopAnimation() {
			if (running) {
				running = false;
				onAnimationFinished(true);
				notifyAnimationFinished();
			}
		}

		@Override
		public boolean isRunning() {
			return running;
		}
	}

	private static final String TAG = "XulCoolBannerRender";
	private static final String CUSTOM_RENDER_TYPE = "cool_banner";
	private static final int DISPLAY_ITEMS = 3;
	private static final boolean DEBUG_ANIMATION = false;
	private static final boolean DEBUG_LOG = false;
	private int viewWidth;
	private int viewHeight;
	private DrawableInfo[] _content;
	private int _contentSize;
	/**
	 * Sliding window of four slots: 0 left, 1 front, 2 right, and 3 the poster leaving during an
	 * animation, addressed through getDrawable(i) as slot i + 1.
	 */
	private DrawableInfo[] showingTemp = new DrawableInfo[DISPLAY_ITEMS + 1];
	private List<String> itemImageUrls = new ArrayList<>();
	private Paint frontItemPaint;
	private Paint secondItemPaint;
	private DrawingItem leftItem = new DrawingItem();
	private DrawingItem frontItem = new DrawingItem();
	private DrawingItem rightItem = new DrawingItem();
	private RectF leftRect = new RectF(), frontRect = new RectF(), rightRect = new RectF();
	/**
	 * +1 after a right move and -1 after a left move. It selects the interpolation paths in
	 * getDrawingRect and the draw order in drawItems.
	 */
	private int direction = +1;
	private float mPosterRadiusX = 0f;
	private float mPosterRadiusY = 0f;
	private ChangeItemAnimation animation = new ChangeItemAnimation();

	/**
	 * Indicator metrics, already scaled to pixels once parsed. Focus values apply to the mark of
	 * the front item and normal values to the rest. The defaults here apply unscaled when the
	 * indicator is enabled without a style string.
	 */
	static class indicatorInfo {
		float xAlign;
		float yAlign;
		int gap = 12;
		float indicatorAlign = 0.5f; // 竖直方向对齐关系

		indicatorStyle normalStyle = indicatorStyle.STYLE_DOT;
		float normalCx = 7.0f;
		float normalCy = 7.0f;
		float normalPadding = 0.0f;
		int normalColor = 0xFFFFFFFF;

		indicatorStyle focusStyle = indicatorStyle.STYLE_DOT;
		float focusCx = 10.0f;
		float focusCy = 10.0f;
		float focusPadding = 0.0f;
		int focusColor = 0xFFFFFFFF;
	}

	enum indicatorStyle {
		STYLE_DOT, STYLE_DASH,
	}

	indicatorInfo _indicator = null;
}
