/*
 * Renders a view that cycles through a list of bound image URLs, drawing the outgoing image with
 * one animation and the incoming image with another, both taken from the pair held in drawingPair.
 * Data arrives through syncData or setBindingData, which rebuild the _content array of
 * DrawableInfo holders. switchImage and setCurrentIndex move imageIndex only after
 * storePreDrawable has saved the outgoing holder as preDrawable. Each draw paints preDrawable,
 * then the current holder, then warms the next one; a cache miss sets imageChanged, and
 * collectPendingImageItem then submits background decodes for just the current and next holders
 * and frees the rest. Decoded bitmaps come back on the main looper through onImageReady, and on
 * Honeycomb and later freed bitmaps go to a small static pool shared by all instances for
 * BitmapFactory inBitmap reuse.
 */
package com.dalnorix.evs.render;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dalnorix.evs.App;
import com.dalnorix.evs.render.animation.BaseAnimation;
import com.dalnorix.evs.render.animation.HoldToShowImage;
import com.dalnorix.evs.render.animation.alpha.AnimateAlphaToAppear;
import com.dalnorix.evs.render.animation.alpha.AnimateAlphaToDisappear;
import com.dalnorix.evs.render.animation.blinds.AnimateBlindsToAppear;
import com.dalnorix.evs.render.animation.mosaic.AnimateMosaicToAppear;
import com.dalnorix.evs.render.animation.scale.AnimateScaleToAppear;
import com.dalnorix.evs.render.animation.scan.CenterScanToAppear;
import com.dalnorix.evs.render.animation.scroll.AnimateScrollToAppear;
import com.dalnorix.xul.Graphics.XulAnimationDrawable;
import com.dalnorix.xul.Graphics.XulBitmapDrawable;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Render.Drawer.XulAnimationDrawer;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulRenderDrawableItem;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Per-view switching state lives in instance fields, while the loader threads and the bitmap reuse
 * pool are static and shared by every instance.
 */
public class ImageSwitchRender extends XulViewRender {

    public final static String TAG = "ImageSwitchRender";

    /**
     * Holders for the bound images in display order; replaced as a whole by syncData and
     * setBindingData and set to null by resetRender, so every reader checks for null or empty
     * first.
     */
    private DrawableInfo[] _content;//内容
    /**
     * Set by destroy; the ten-second runnable from startAutoChangeAnim checks it and stops
     * re-posting itself.
     */
    private boolean _destroy;

    /**
     * Scratch list of URLs filled by parseBindingData or setBindingData and copied one-to-one into
     * _content.
     */
    private List<String> itemImageUrls = new ArrayList<>();
    /**
     * 当前显示图片的下标值
     */
    private int imageIndex = 0;

    /**
     * Position in animContent of the pair in use; advanced with wraparound by
     * changeDrawingAnimation.
     */
    private int animIndex = 0;

    /**
     * Holder being switched away from, drawn underneath with the disappear animation;
     * cleanImageItems refuses to free it, so it must be set to null before it can be released, as
     * destroy and clearCacheDrawable do.
     */
    private DrawableInfo preDrawable;

    /**
     * Animation pairs (appear, disappear) cycled by the auto-change timer; empty until
     * startAutoChangeAnim fills it.
     */
    private List<Pair<BaseAnimation, BaseAnimation>> animContent = new ArrayList<>();

    /**
     * true:表示没有处理完，尚需后续检查  false：完全加载结束了，没有后续工作了，不需要检查
     */
    private boolean imageChanged;

// 使用静态的线程池
    private static ExecutorService loader = Executors.newFixedThreadPool(2);

    /**
     * Soft references to freed bitmaps kept for inBitmap reuse; created lazily on Honeycomb and
     * later, capped at two entries by addReusableBitmap, and locked on itself while read or
     * changed.
     */
    private static List<SoftReference<Bitmap>> mReusableBitmaps;// 重用池

    /**
     * Fallback animations used by setDrawingPair when it is given an incomplete pair.
     */
    BaseAnimation defaultShow = new AnimateAlphaToAppear();
    HoldToShowImage holdDisappear = new HoldToShowImage();

    /**
     * first animates the incoming image, second the outgoing one.
     */
    private Pair<BaseAnimation, BaseAnimation> drawingPair
            = new Pair<BaseAnimation, BaseAnimation>(defaultShow, holdDisappear);

    public ImageSwitchRender(XulRenderContext ctx, XulView view) {
        super(ctx, view);
    }

    private final static boolean DEBUG_LOG = false;

    /**
     * Fills animContent with six pairs: the first pairs AnimateAlphaToAppear with
     * AnimateAlphaToDisappear, and each of the other five pairs a different appear animation with
     * one shared HoldToShowImage instance. Then it starts a self-repeating task on the UI thread.
     */
    public void startAutoChangeAnim() {
        animContent.clear();
        BaseAnimation defaultShow = new AnimateAlphaToAppear();
        BaseAnimation holdDisappear = new AnimateAlphaToDisappear();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(defaultShow, holdDisappear));

        defaultShow = new AnimateScaleToAppear();
        holdDisappear = new HoldToShowImage();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(defaultShow, holdDisappear));

        defaultShow = new AnimateScrollToAppear();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(defaultShow, holdDisappear));

        defaultShow = new CenterScanToAppear();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(defaultShow, holdDisappear));

        defaultShow = new AnimateBlindsToAppear();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(defaultShow, holdDisappear));

        defaultShow = new AnimateMosaicToAppear();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(defaultShow, holdDisappear));

        // Applies the pair at animIndex right away, so drawing already uses a pair from the list
        // before the first timed switch.
        initDrawingAnimation();
        final int delayMS = (int) TimeUnit.SECONDS.toMillis(10);
        // Every ten seconds the task moves to the next pair and then switches the image, so the
        // new pair animates that switch; it re-posts itself until destroy sets _destroy.
        _ctx.uiRun(new Runnable() {

            @Override
            public void run() {
                changeDrawingAnimation();
                switchImage();
                if (!_destroy) {
                    _ctx.uiRun(this, delayMS);
                }

            }
        }, delayMS);
    }

    private void initDrawingAnimation() {
        int maxSize = animContent.size();
        // An out-of-range animIndex leaves drawingPair unchanged instead of throwing.
        if (maxSize > 0 && animIndex < maxSize) {
            setDrawingPair(animContent.get(animIndex));
        }
    }

    private void changeDrawingAnimation() {
        int maxSize = animContent.size();
        if (maxSize > 0) {
            // Wraps around: with six pairs, index 5 advances to 0.
            animIndex++;
            if (animIndex >= maxSize) {
                animIndex = 0;
            }
            setDrawingPair(animContent.get(animIndex));
        }
    }

    public void setSwitchAnim(Pair<BaseAnimation, BaseAnimation> pair) {
        if (pair != null) {
            setDrawingPair(pair);
        }
    }

    /**
     * Wraps to 0 past the end or when there is no content, e.g. with three images index 2 becomes
     * 0. storePreDrawable must run before the increment so the image being left is the one drawn
     * as outgoing.
     */
    public void switchImage() {
        storePreDrawable();
        imageIndex++;
        if (_content == null || imageIndex >= _content.length) {
            imageIndex = 0;
        }
        // Clears the pair's drawers so the next draw builds new ones for this switch.
        resetDrawer();
        markDirtyView();
    }

    /**
     * Must run before imageIndex changes, so the outgoing item becomes preDrawable. The old
     * preDrawable is replaced first and cleaned afterwards, because cleanImageItems ignores
     * whatever preDrawable currently is; it is kept when it is the next item to show (two images).
     */
    private void storePreDrawable() {
        if (_content != null && _content.length > imageIndex) {
            DrawableInfo tempInfo = preDrawable;
            preDrawable = _content[imageIndex];
            if (tempInfo != _content[(imageIndex + 1) % _content.length]) {
                cleanImageItems(tempInfo);
            }
        }
    }

    /**
     * 设置当前显示的是第几张图片，0 <= index < _content.length
     */
    public void setCurrentIndex(int index) {
        // The index is not range-checked here; getAppearDrawableInfo reduces it modulo the size
        // when drawing.
        storePreDrawable();

        imageIndex = index;
        resetDrawer();
        markDirtyView();
    }

    @Override
    public void destroy() {
        // Order matters: _destroy stops the timer, resetRender frees every holder except
        // preDrawable, and preDrawable is then detached before its own clean so cleanImageItems
        // does not skip it.
        super.destroy();
        _destroy = true;
        resetRender();
        if (preDrawable != null) {
            DrawableInfo tempInfo = preDrawable;
            preDrawable = null;
            cleanImageItems(tempInfo);
        }
    }

    @Override
    public int getDefaultFocusMode() {
        return 4;
    }

    public static void register() {
        // Makes the factory create an ImageSwitchRender for views of type item named image_shower.
        XulRenderFactory.registerBuilder("item", "image_shower", new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                return new ImageSwitchRender(ctx, view);
            }
        });
    }


    /**
     * Detaches _content before cleaning so nothing draws from holders whose bitmaps are being
     * freed; the holder in preDrawable is skipped by cleanImageItems and survives.
     */
    private void resetRender() {
        DrawableInfo[] temps = _content;
        _content = null;
        if (temps == null || temps.length == 0) {
            return;
        }
        for (DrawableInfo info : temps) {
            cleanImageItems(info);
        }
    }

    @Override
    public void syncData() {
        super.syncData();
        // The outgoing holder is saved before resetRender so it keeps drawing as the disappear
        // image while the new list loads.
        storePreDrawable();
        resetRender();
        XulAttr attrPosterImages = _view.getAttr("poster.image");
        if (attrPosterImages != null) {
            attrPosterImages.getStringValue();//绑定模式 同步数据
            String imgBindingName = attrPosterImages.getBinding();
            parseBindingData(imgBindingName);
            int _contentSize = itemImageUrls.size();
            // One holder per URL, in order; an empty binding yields a zero-length array, while a
            // view without a poster.image attribute leaves _content null.
            _content = new DrawableInfo[_contentSize];

            int index = 0;
            for (String url : itemImageUrls) {
                _content[index] = new DrawableInfo(url);
                index++;
            }
        }
        resetDrawer();
        markDirtyView();
    }

    /**
     * 解析绑定的封面图片地址
     */
    private void parseBindingData(String imageBindingName) {
        _view.getBinding();
        ArrayList<XulDataNode> rootData = _view.getBindingData();
        itemImageUrls.clear();
        // Leaves itemImageUrls empty, which makes syncData build a zero-length _content.
        if (rootData == null || rootData.size() == 0) {
            Log.e(TAG, "parseBindingData() 绑定数据为空");
            return;
        }
        // For each root node only the leading run of children named imageBindingName is taken; the
        // first child with another name ends the scan for that node. E.g. children img, img,
        // title, img with binding name img yield two URLs.
        for (XulDataNode xulDataNode : rootData) {
            XulDataNode firstChild = xulDataNode.getFirstChild();
            while (firstChild != null) {
                if (!imageBindingName.equals(firstChild.getName())) {
                    break;
                }
                String img_url = firstChild.getValue();
                itemImageUrls.add(img_url);
                firstChild = firstChild.getNext();
            }
        }
    }

    /**
     * A null node clears the content and just redraws; otherwise every child adds one URL, the
     * value of its image child, so _content gets one holder per child. As in syncData, the
     * previous holder is kept as preDrawable before the reset.
     */
    public void setBindingData(XulDataNode dataNode) {
        itemImageUrls.clear();
        storePreDrawable();
        resetRender();
        if (dataNode == null) {
            resetDrawer();
            markDirtyView();
        } else {
            // 获取 image xmlNode
            for (XulDataNode child = dataNode.getFirstChild(); child != null; child = child.getNext()) {
                String url = child.getChildNodeValue("image");
                itemImageUrls.add(url);
            }
            int _contentSize = itemImageUrls.size();
            _content = new DrawableInfo[_contentSize];

            int index = 0;
            for (String url : itemImageUrls) {
                _content[index] = new DrawableInfo(url);
                index++;
            }
            resetDrawer();
            markDirtyView();
        }
    }

    @Override
    public void draw(XulDC dc, Rect rect, int xBase, int yBase) {
        // Paints the background, then the outgoing image, then the incoming image over it, and
        // finally warms the next image so it is ready for the following switch.
        super.draw(dc, rect, xBase, yBase);
        super.drawBackground(dc, rect, xBase, yBase);
        drawDisappearImage(dc, rect, xBase, yBase);
        drawAppearImage(dc, rect, xBase, yBase);
        prepareNextBitmap();
    }

    private void drawDisappearImage(XulDC dc, Rect rect, int xBase, int yBase) {
        DrawableInfo disappearDrawableInfo = getDisappearDrawableInfo();
        if (disappearDrawableInfo == null) {
            return;
        }

        // prepareBitmap returns null while the image is not loaded yet; then nothing is drawn for
        // the outgoing image in this frame.
        XulDrawable b = disappearDrawableInfo.prepareBitmap();
        if (b != null) {
            RectF animRect = getAnimRect();
            BaseAnimation disAnim = getDisappearXulAnimationDrawable();
            // Drawers are built lazily after resetDrawer cleared them, bound to this view and its
            // render context.
            if (disAnim.getDrawer() == null) {
                disAnim.setDrawer(createDrawer(disAnim));
            }
            // The animation is given the holder's current bitmap and the target size on every
            // frame, since the holder's drawable can be replaced by a later load.
            disAnim.replace(b, animRect.width(), animRect.height());
            disAnim.getDrawer().draw(dc, disAnim,
                    animRect, XulRenderContext.getDefPicPaint());
        }
    }

    private DrawableInfo getAppearDrawableInfo() {
        if (_content == null || _content.length == 0) {
            return null;
        }
        // Normalizes an out-of-range index in place, e.g. index 5 with three images becomes 2, so
        // getCurrentIndex reports the reduced value afterwards.
        if (imageIndex >= _content.length) {
            imageIndex %= _content.length;
        }
        return _content[imageIndex];
    }

    private void prepareNextBitmap() {
        if (_content == null || _content.length == 0) {
            return;
        }
        // Next index with wraparound; with a single image this is the same holder as the current
        // one.
        int nextImageIndex = imageIndex + 1;
        DrawableInfo nextInfo = _content[nextImageIndex >= _content.length ? nextImageIndex % _content.length : nextImageIndex];
        if (nextInfo != null) {
            nextInfo.prepareBitmap();
        }
    }

    private DrawableInfo getDisappearDrawableInfo() {
        return preDrawable;
    }

    private void drawAppearImage(XulDC dc, Rect rect, int xBase, int yBase) {
        DrawableInfo appearDrawableInfo = getAppearDrawableInfo();
        if (appearDrawableInfo == null) {
            return;
        }

        XulDrawable b = appearDrawableInfo.prepareBitmap();
        if (b != null) {
            BaseAnimation disAnim = getAppearXulAnimation();
            if (disAnim.getDrawer() == null) {
                disAnim.setDrawer(createDrawer(disAnim));
            }
            RectF animRect = getAnimRect();
            disAnim.replace(b, animRect.width(), animRect.height());
            disAnim.getDrawer().draw(dc, disAnim,
                    animRect, XulRenderContext.getDefPicPaint());
        }
    }


    /**
     * An incomplete pair falls back to defaultShow with holdDisappear. The pair is copied into a
     * new Pair and the drawers are reset so both animations get fresh drawers on the next draw.
     */
    private void setDrawingPair(Pair<BaseAnimation, BaseAnimation> pair) {
        if (pair == null || pair.first == null || pair.second == null) {
            pair = new Pair<BaseAnimation, BaseAnimation>(defaultShow, holdDisappear);
            XulLog.d(TAG, "use default drawing anim");
        }
        drawingPair = Pair.create(pair.first, pair.second);
        resetDrawer();
    }

    /**
     * Drawers are cleared only when both animations exist.
     */
    private void resetDrawer() {
        if (drawingPair != null && drawingPair.first != null && drawingPair.second != null) {
            drawingPair.first.setDrawer(null);
            drawingPair.second.setDrawer(null);
        }
    }


    private BaseAnimation getDisappearXulAnimationDrawable() {
        return drawingPair.second;
    }

    private BaseAnimation getAppearXulAnimation() {
        return drawingPair.first;
    }

    private XulAnimationDrawer createDrawer(XulAnimationDrawable animation) {
        XulAnimationDrawer drawer = XulAnimationDrawer.create(animation, _view, getRenderContext());
        return drawer;
    }

    public int getCurrentIndex() {
        return imageIndex;
    }

    /**
     * Zero both before any data arrives and right after resetRender.
     */
    public int getSize() {
        return _content == null ? 0 : _content.length;
    }

    /**
     * Frees every holder, including the outgoing one, which must be set to null first because
     * cleanImageItems skips the current preDrawable.
     */
    public void clearCacheDrawable() {
        resetRender();
        if (preDrawable != null) {
            DrawableInfo tempInfo = preDrawable;
            preDrawable = null;
            cleanImageItems(tempInfo);
        }
    }

    /**
     * 收集那些“正在等待加载或有异常被卸载”的Icon等待进行重新加载，同时卸载不需要的Icon
     *
     * 检查各个图片的加载情况，完成图片的加载/重新加载/卸载操作
     */
    @Override
    public XulWorker.DrawableItem collectPendingImageItem() {
        // While data or layout changes are pending, only the base class collects; no image work is
        // scheduled here.
        if (_isDataChanged() || _isLayoutChanged()) {
            return super.collectPendingImageItem();
        }
        if (_content == null || _content.length == 0) {
            return super.collectPendingImageItem();
        }
        // imageChanged is set by prepareBitmap on a cache miss; without it the whole scan is
        // skipped.
        if (imageChanged) {
            long now = XulUtils.timestamp();
            boolean canSkip = true;

            // Only the shown image and the one after it are loaded; every other holder has its
            // bitmap freed, except the one in preDrawable, which cleanImageItems skips.
            int nextImageIndex = (imageIndex + 1) % _content.length;
            for (int index = 0; index < _content.length; index++) {
                DrawableInfo info = _content[index];
                if (index == imageIndex || index == nextImageIndex) {   //如果是前后时间的图片
                    // Holders already loading or without a URL are not retried.
                    if (info != null && !info._isLoading && !TextUtils.isEmpty(info.imgUrl)) {
                        // 尚未有数据的处理
                        if (info.drawable == null || info.drawable.isRecycled()) {
                            canSkip = false;

                            // Retry back-off is five seconds after a failure, or thirty minutes
                            // once three failures have built up. E.g. a third failure at time t
                            // blocks the next attempt until t plus 1,800,000 ms; a success resets
                            // the counter in onImageReady.
                            int interval = 5 * 1000;
                            if (info._loadFailedCounter >= 3) {
                                interval = 30 * 60 * 1000;
                            }

                            // _lastLoadFailedTime starts at 0, so the first attempt is never
                            // delayed.
                            if (now - info._lastLoadFailedTime >= interval) {
                                info._isLoading = true;
                                info.url = info.imgUrl;
                                info.reusable = true;

                                // The decode target is a 1920x1080 frame scaled by the global
                                // scalars, e.g. scalars of 0.5 give 960x540.
                                int reqWidth = (int) (XulManager.getGlobalXScalar() * 1920.0F);
                                int reqHeight = (int) (XulManager.getGlobalYScalar() * 1080.0F);
                                loadImage(info, reqWidth, reqHeight);
                            }
                        }
                    }
                } else {
                    cleanImageItems(info);
                }
            }
            // The flag stays set while the current or next image still lacks a bitmap, so the scan
            // runs again on the next collection.
            imageChanged = !canSkip;
        }
        return super.collectPendingImageItem();
    }

    /**
     * Runs on one of the two shared loader threads: it reads the URL's data, decodes twice (bounds
     * only, then scaled pixels) and hands the result back through onImageReady on the main looper,
     * so holder fields change on the main thread.
     */
    private static void loadImage(final DrawableInfo item, final int reqWidth, final int reqHeight) {
        if (mReusableBitmaps == null) {
            if (hasHoneycomb()) {
                mReusableBitmaps = new ArrayList<SoftReference<Bitmap>>();
            }
        }
        loader.submit(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = XulWorker.loadData(item.imgUrl);
                // A missing stream is reported as null, which onImageReady counts as a failure.
                if (inputStream == null) {
                    App.getAppInstance().postToMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            item.onImageReady(null);
                        }
                    });
                    return;
                }
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // 只读头部，解析Options
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                // 大图缩小,并使用Options中的可重用图片(必须为可变的inMutable = true)
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                if (hasHoneycomb()) {
                    addInBitmapOptions(options);
                }
                try {
                    // The bounds pass read from the stream, so it is rewound before the full
                    // decode; if rewinding throws, the trace is printed and the decode still runs.
                    inputStream.reset();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                final XulDrawable drawable = XulDrawable.fromBitmap(bitmap, item.imgUrl, item.imgUrl);
                App.getAppInstance().postToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        item.onImageReady(drawable);
                    }
                });
            }
        });
    }

    private static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // 设置合适缩放值
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Doubles the sample size until the halved dimensions fit the request. E.g. 4000x3000
        // against 1920x1080: 2000x1500 is still too wide, 1000x750 fits, giving 4. Sizes already
        // within the request give 1.
        while (height > reqHeight || width > reqWidth) {
            inSampleSize *= 2;
            height /= 2;
            width /= 2;
        }
        return inSampleSize;
    }

    @TargetApi(11)
    private static void addInBitmapOptions(BitmapFactory.Options options) {
        // inMutable is needed for a decode to reuse a bitmap; the candidate is matched against
        // outWidth, outHeight and inSampleSize, which must already be set.
        options.inMutable = true;
        Bitmap inBitmap = getBitmapFromReusableSet(options);
        if (inBitmap != null) {
            options.inBitmap = inBitmap;
        }
    }

    // 从重用池中获取重用图片
    protected static Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // Drops entries whose bitmap was collected or is immutable; the first fitting bitmap is
        // removed from the pool so it is not handed to two decodes.
        if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
            synchronized (mReusableBitmaps) {
                final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
                Bitmap item;
                while (iterator.hasNext()) {
                    item = iterator.next().get();
                    if (item == null || !item.isMutable()) {
                        iterator.remove();
                    } else if (canUseForInBitmap(item, options)) {
                        bitmap = item;
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // Before KitKat the candidate must match the source size exactly and no subsampling may be
        // used.
        if (!hasKitKat()) {
            boolean ifuseable = candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight
                    && targetOptions.inSampleSize == 1;
            return ifuseable;
        } else {
            // From Android 4.4 (KitKat) onward we can re-use if the byte size of
            // the new bitmap is smaller than the reusable bitmap candidate allocation byte count.
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            // E.g. a 1920x1080 source at sample size 2 with an ARGB_8888 candidate needs 960*540*4
            // = 2,073,600 bytes. Bytes per pixel come from the candidate's config.
            final int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
            boolean ifuseable = byteCount <= candidate.getAllocationByteCount();
            return ifuseable;
        }
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        // ARGB_8888 counts 4 bytes, RGB_565 and ARGB_4444 count 2, and any other config, null
        // included, counts 1.
        int i = 2;
        if (config == Bitmap.Config.ARGB_8888) {
            i = 4;
        } else if (config != Bitmap.Config.RGB_565) {
            if (config == Bitmap.Config.ARGB_4444) {
                i = 2;
            } else {
                i = 1;
            }
        }
        return i;
    }


    public void cleanImageItems(DrawableInfo info) {
        // The holder currently in preDrawable is never freed here. The drawable is detached from
        // the holder before it is recycled, and its bitmap goes to the reuse pool, or is recycled
        // when addReusableBitmap returns false before Honeycomb.
        if (info != null && preDrawable != info) {
            XulDrawable tempDrawable = info.drawable;
            info.drawable = null;
            if (tempDrawable != null) {
                tempDrawable.recycle();
                if (tempDrawable instanceof XulBitmapDrawable) {
                    Bitmap bitmap = XulBitmapDrawable.detachBitmap((XulBitmapDrawable) tempDrawable);
                    if (bitmap != null) {
                        if (!addReusableBitmap(bitmap)) {
                            // try recycle it
                            try {
                                bitmap.recycle();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }


    private static boolean addReusableBitmap(Bitmap bitmap) {
        if (hasHoneycomb() ) {
            if (mReusableBitmaps == null) {
                mReusableBitmaps = new ArrayList<SoftReference<Bitmap>>();
            }
            synchronized (mReusableBitmaps) {
                mReusableBitmaps.add(new SoftReference<Bitmap>(bitmap));
                // Once the list reaches three entries the oldest is dropped, so at most two
                // bitmaps stay pooled.
                if (mReusableBitmaps.size() >= 3) {
                    mReusableBitmaps.remove(0);
                }
                XulLog.d(TAG, "将过期图片放回重用池" + " " + " reusable size = " + mReusableBitmaps.size());
            }
            return true;
        }
        return false;
    }

    /**
     * Per-image holder: URL, decoded drawable and the load bookkeeping that
     * collectPendingImageItem uses for back-off.
     */
    class DrawableInfo extends XulRenderDrawableItem {
        XulDrawable drawable = null;

        String imgUrl = "";

        /**
         * false: 尚未检查是否需要加载，已经加载完成   true: 正在准备加载
         */
        volatile boolean _isLoading = false;
        /**
         * Time the last load finished, whether it succeeded or failed.
         */
        long mLoadEndTime = 0;
        /**
         * Time and count of failed loads; both go back to 0 on success.
         */
        volatile long _lastLoadFailedTime = 0;
        volatile int _loadFailedCounter = 0;

        public DrawableInfo(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        /**
         * 取得bitmap
         */
        public XulDrawable prepareBitmap() {
            // An empty URL returns whatever drawable is held. Otherwise a missing or recycled
            // drawable is looked up in the XulWorker cache, and a miss sets the outer imageChanged
            // so collectPendingImageItem schedules a load.
            XulDrawable bmp = drawable;
            if (TextUtils.isEmpty(imgUrl)) {
                bmp = drawable;
            } else if (bmp == null || bmp.isRecycled()) {
                bmp = XulWorker.loadDrawableFromCache(imgUrl);
                if (bmp == null) {
                    imageChanged = true;
                    return null;
                }
                if (bmp.isRecycled()) {
                    imageChanged = true;
                    return null;
                }
                setBitmap(bmp);
            }
            return bmp;
        }

        void setBitmap(XulDrawable b) {
            if (drawable != b) {
                drawable = b;
            }
        }

        @Override
        public void onImageReady(XulDrawable bmp) {
            // _isLoading is cleared first so that even after the early return the holder can be
            // retried.
            _isLoading = false;
            mLoadEndTime = XulUtils.timestamp();

            if (imgUrl == null) {
                return;
            }
            if (bmp == null) {
                _lastLoadFailedTime = XulUtils.timestamp();
                _loadFailedCounter++;
            } else if (drawable != bmp) {
                setBitmap(bmp);
                _lastLoadFailedTime = 0;
                _loadFailedCounter = 0;
                setUpdateLayout();
            }
            // Repaints after both failure and success, so the view reflects the new state.
            markDirtyView();
        }

    }

}
