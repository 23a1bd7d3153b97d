/*
 * Shows a single-line text that scrolls horizontally, driven by the view posting itself as a
 * Runnable on its own message queue. The constructor applies font styles, a scaled width and
 * padding from the XUL view. setText pads the text with page-wide runs of spaces and records the
 * total scroll distance in mTextWidth. startScroll resets the offset and schedules run, which
 * advances scrollX by elapsed time and reposts itself every 30 ms until stopScroll sets isStop;
 * once the offset passes mTextWidth it snaps back to zero. The XUL host drives placement, focus,
 * visibility and the text attribute through the IXulExternalView callbacks.
 */
package com.dalnorix.evs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

public class XulExt_ExternalMarqueeTextView extends TextView implements IXulExternalView, Runnable {

	/**
	 * Interval between two run passes in milliseconds; the distance moved per pass comes from
	 * measured elapsed time, not from this value.
	 */
	private static final int MARQUEE_DELAY_TIME = 30;
	/**
	 * Milliseconds per pixel of scroll: 30 ms elapsed gives 30 / 16 = 1.875, which rounds to 2
	 * pixels.
	 */
	private static final int MARQUEE_TIME_PRE_PIXEL = 16;

	private static final String TAG = XulExt_ExternalMarqueeTextView.class
			.getSimpleName();
	/**
	 * Offset passed to scrollTo; it grows in run and returns to 0 in startScroll and on wrap.
	 */
	private int currentScrollX; // 当前滚动的位置
	private boolean isStop = false;
	/**
	 * Scroll distance after which run wraps to zero; it is set by setText and stays 0 until text
	 * is set.
	 */
	private int mTextWidth;
	/**
	 * Time of the previous run pass; 0 means the next pass must not advance, as right after a
	 * start or a wrap.
	 */
	private long startTime = 0L;

	XulView _view;

	public XulExt_ExternalMarqueeTextView(Context context, XulView xulView) {
		super(context);
		_view = xulView;
		XulPage page = _view.getOwnerPage();
		double xScale = page.getXScalar();
		double yScale = page.getYScalar();

		// Runs before the padding is parsed and relies on _view already being assigned above.
		extSyncData();// 读取布局配置
		int width = XulUtils.roundToInt(xulView.getWidth() * xScale);
		this.setWidth(width);
		this.setRight(width);

		// 解析padding
		XulStyle r = xulView.getStyle("padding");
		// Defaults of 4 units per side, used when no padding style is present and scaled like
		// parsed values.
		int padding_left = 4;
		int padding_top = 4;
		int padding_right = 4;
		int padding_bottom = 4;
		if (r != null) {
			XulPropParser.xulParsedProp_PaddingMargin padding = (XulPropParser.xulParsedProp_PaddingMargin) r
					.getParsedValue();
			padding_left = padding.left;
			padding_top = padding.top;
			padding_right = padding.right;
			padding_bottom = padding.bottom;
		}
		// 解析独立属性
		XulStyle padding_left_s = xulView.getStyle("padding-left");
		XulStyle padding_top_s = xulView.getStyle("padding-top");
		XulStyle padding_right_s = xulView.getStyle("padding-right");
		XulStyle padding_bottom_s = xulView.getStyle("padding-bottom");
		// Per-side styles are read after the shorthand, so each one overrides the matching side of
		// it.
		if (padding_left_s != null) {
			XulPropParser.xulParsedStyle_PaddingMarginVal padding = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_left_s
					.getParsedValue();
			padding_left = padding.val;
		}
		if (padding_top_s != null) {
			XulPropParser.xulParsedStyle_PaddingMarginVal padding = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_top_s
					.getParsedValue();
			padding_top = padding.val;
		}
		if (padding_right_s != null) {
			XulPropParser.xulParsedStyle_PaddingMarginVal padding = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_right_s
					.getParsedValue();
			padding_right = padding.val;
		}
		if (padding_bottom_s != null) {
			XulPropParser.xulParsedStyle_PaddingMarginVal padding = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_bottom_s
					.getParsedValue();
			padding_bottom = padding.val;
		}
		// 设置padding
		this.setPadding(XulUtils.roundToInt(padding_left * xScale),
				XulUtils.roundToInt(padding_top * yScale),
				XulUtils.roundToInt(padding_right * xScale),
				XulUtils.roundToInt(padding_bottom * yScale));

		this.setSingleLine();
		this.setGravity(android.view.Gravity.CENTER_VERTICAL);
	}

	@Override
	public void extMoveTo(int left, int top, int width, int height) {
		// Assumes the parent is a FrameLayout: the margins place the view and width and height
		// size it.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.leftMargin = left;
		lp.topMargin = top;
		lp.width = width;
		lp.height = height;
		requestLayout();
	}

	public void extMoveTo(Rect view_rect) {
		extMoveTo(view_rect.left, view_rect.top, view_rect.width(),
				view_rect.height());
	}

	@Override
	public boolean extOnKeyEvent(KeyEvent ev) {
		int keyCode = ev.getKeyCode();
		// Only D-pad keys go to the TextView's own key handling; any other key returns false so
		// the host can handle it.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return dispatchKeyEvent(ev);
		}
		return false;
	}

	@Override
	public void extOnFocus() {
		requestFocus();
	}

	@Override
	public void extOnBlur() {
		clearFocus();
	}

	@Override
	public void extShow() {
		this.setVisibility(View.VISIBLE);
	}

	@Override
	public void extHide() {
		this.setVisibility(View.GONE);
	}

	@Override
	public void extDestroy() {
		// Detaches first, then sets isStop so any pending run pass returns without reposting.
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
			parent.removeView(this);
		stopScroll();
	}

	@Override
	public String getAttr(String attrName, String def_value) {
		if ("text".equals(attrName))
			return getText().toString();
		return def_value;
	}

	@Override
	public boolean setAttr(String attrName, String attrVal) {
		if ("text".equals(attrName)) {
			setText(attrVal);
			return true;
		}
		return false;
	}

	@Override
	public void extSyncData() {
		XulPage page = _view.getOwnerPage();
		double xScale = page.getXScalar();
		XulStyle r = _view.getStyle("font-color");
		if (r != null) {
			XulPropParser.xulParsedStyle_FontColor font_color = (XulPropParser.xulParsedStyle_FontColor) r
					.getParsedValue();
			setTextColor(font_color.val);
		}
		r = _view.getStyle("font-size");
		if (r != null) {
			XulPropParser.xulParsedStyle_FontSize font_size = (XulPropParser.xulParsedStyle_FontSize) r
					.getParsedValue();
			// Font size is scaled by the horizontal scalar only and applied in raw pixels.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (font_size.val * xScale));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * String overload; setAttr resolves to it, while calls typed as CharSequence reach
	 * TextView.setText directly and get no padding.
	 */
	public void setText(String text) {
		Paint paint = getPaint();
		int textWidth = (int) paint.measureText(text);

		StringBuffer scrollTextSb = new StringBuffer();
		// 如果文字宽度小于屏幕宽度
		if ((XulManager.getPageWidth() - textWidth) > 0) {
			scrollTextSb.append(getLineEmpty());
			scrollTextSb.append(text);
			scrollTextSb.append(getLineEmpty());
			scrollTextSb.append(text);
			mTextWidth = textWidth * 2 + XulManager.getPageWidth() * 2;
			super.setText(scrollTextSb.toString());
		} else {
			// Long text gets one leading blank run so it enters from the right; e.g. page 1280 and
			// text 2000 give mTextWidth = 1280 + 2000 = 3280.
			scrollTextSb.append(getLineEmpty());
			scrollTextSb.append(text);
			mTextWidth = XulManager.getPageWidth() + textWidth;
			super.setText(scrollTextSb.toString());
		}
	}

	/**
	 * 填充空行
	 */
	private String getLineEmpty() {
		String tempText = " ";
		// 空格宽度
		float spaceWidth = getPaint().measureText(tempText);
		// 每行有多少个空格
		int maxCount = (int) (XulManager.getPageWidth() / spaceWidth);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < maxCount; i++) {
			sb.append(" ");
		}
		return sb.toString();
	}

	@Override
	public void run() {
		// 第一次执行时不滚动，之后根据距上次调度的时间及每像素耗时算出滚动的大小
        if (0l != startTime) {
            // Advance is elapsed ms divided by 16 and rounded, so the speed stays near one pixel
            // per 16 ms even when passes run late.
            currentScrollX += Math.round(((float) (XulUtils.timestamp() - startTime)) / Float.valueOf(MARQUEE_TIME_PRE_PIXEL));
        }
		scrollTo(currentScrollX, 0);
		// Checked after scrollTo, so the last pass still applies its offset but schedules nothing
		// more.
		if (isStop) {
			return;
		}
		// Past the recorded distance the text restarts at offset 0, and the following pass again
		// skips advancing because startTime is 0.
		if (getScrollX() > this.mTextWidth) {
			scrollTo(0, 0);
            currentScrollX = 0;
            startTime = 0l;
        } else {
            startTime = XulUtils.timestamp();
        }
		postDelayed(this, MARQUEE_DELAY_TIME);
	}

	public void startScroll() {
		isStop = false;
		// Drops any queued pass so a restart never leaves two chains of run posting at once.
		this.removeCallbacks(this);

		currentScrollX = 0;
		startTime = 0L;
		scrollTo(currentScrollX, 0);
		postDelayed(this, MARQUEE_DELAY_TIME);
	}

	public void stopScroll() {
		// Only sets the flag; the chain ends at the next run pass, and startScroll clears the flag
		// again.
		isStop = true;
	}

}
