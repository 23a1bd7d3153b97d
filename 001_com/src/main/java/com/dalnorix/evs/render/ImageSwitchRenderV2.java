/*
 * Shows the image URLs bound to a view one at a time. The outgoing image is drawn with a
 * "disappear" animation and the incoming one with an "appear" animation. syncData rebuilds one
 * DrawableInfo per URL from the binding data. startAutoChangeAnim fills a list of appear/disappear
 * pairs and schedules a UI task that, every ten seconds, moves to the next pair and then the next
 * image. draw renders the previous image and then the current one, and pulls the following image
 * from the cache. When prepareBitmap misses the cache it raises imageChanged, and
 * collectPendingImageItem then hands the worker one unloaded item per call for the previous,
 * current and next slots, releasing the bitmaps of all other slots.
 */
package com.dalnorix.evs.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dalnorix.evs.render.animation.BaseAnimation;
import com.dalnorix.evs.render.animation.HoldToShowImage;
import com.dalnorix.evs.render.animation.NoneAnimation;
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
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ImageSwitchRenderV2 extends XulViewRender {
    private static final boolean DEBUG_LOG = false;
    public static final String TAG = "ImageSwitchRender";
    /**
     * One entry per bound URL, in binding order; null until syncData finds a poster.image
     * attribute, and null again after resetRender.
     */
    private DrawableInfo[] _content;
    /**
     * Set by destroy; the repeating switch task checks it and stops rescheduling itself once it is
     * true.
     */
    private boolean _destroy;
    private int imageIndex = 0;
    /**
     * -1 means no image has been switched away from yet, so no disappear image is drawn until the
     * first switchImage call.
     */
    private int lastImageIndex = -1;
    private int animIndex = 0;
    private List<Pair<BaseAnimation, BaseAnimation>> animContent = new ArrayList<>();
    private List<String> itemImageUrls = new ArrayList<>();
    /**
     * Set by prepareBitmap on a cache miss and cleared by collectPendingImageItem once the
     * previous, current and next slots all hold live drawables.
     */
    private boolean imageChanged;
    NoneAnimation defaultShow = new NoneAnimation();
    HoldToShowImage holdDisappear = new HoldToShowImage();
    /**
     * Starts as a plain show with a hold-to-show disappear; setDrawingPair also falls back to this
     * combination when given an incomplete pair.
     */
    private Pair<BaseAnimation, BaseAnimation> drawingPair = new Pair<>(defaultShow, holdDisappear);

    public ImageSwitchRenderV2(XulRenderContext ctx, XulView view) {
        super(ctx, view);
    }

    /**
     * Fills animContent with six pairs. Only the alpha pair has its own disappear animation; the
     * other five share one local HoldToShowImage instance, which is separate from the field of the
     * same name.
     */
    public void startAutoChangeAnim()
    {
        animContent.clear();

        AnimateAlphaToAppear alphaAppear = new AnimateAlphaToAppear();
        AnimateAlphaToDisappear alphaDisappear = new AnimateAlphaToDisappear();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(alphaAppear,alphaDisappear));

        AnimateScaleToAppear scaleAppear = new AnimateScaleToAppear();
        HoldToShowImage holdDisappear = new HoldToShowImage();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(scaleAppear, holdDisappear));

        AnimateScrollToAppear scrollAppear = new AnimateScrollToAppear();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(scrollAppear,holdDisappear));

        CenterScanToAppear centerScanToAppear = new CenterScanToAppear();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(centerScanToAppear,holdDisappear));

        AnimateBlindsToAppear blindsToAppear = new AnimateBlindsToAppear();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(blindsToAppear,holdDisappear));

        AnimateMosaicToAppear mosaicToAppear = new AnimateMosaicToAppear();
        animContent.add(new Pair<BaseAnimation, BaseAnimation>(mosaicToAppear,holdDisappear));

        // Applies the pair at the current animIndex, so the first switch already uses an animation
        // from the list.
        initDrawingAnimation();


        // Ten seconds is 10000 ms, used both as the first delay and as the gap between later runs.
        final int delayMS = (int)TimeUnit.SECONDS.toMillis(10);
        _ctx.uiRun(new Runnable() {
            @Override
            public void run() {
                // The pair is changed before the image, so the new image appears with the next
                // animation in the list.
                changeDrawingAnimation();
                switchImage();
                // After destroy, this run still executes once, but switchImage returns early
                // because _content is null and the task is not posted again.
                if(!_destroy) {
                    _ctx.uiRun(this, delayMS);
                }
            }
        },delayMS);
    }

    private void initDrawingAnimation()
    {
        int size = animContent.size();
        // The bound check guards against an animIndex that is past the end of a refilled list.
        if(size > 0 && animIndex < size) {
            setDrawingPair(animContent.get(animIndex));
        }
    }

    private void changeDrawingAnimation()
    {
        int size = animContent.size();
        // Wraps round the list; with six pairs, index 5 becomes 6 and then 0.
        if(size > 0) {
            animIndex++;
            if(animIndex >= size) {
                animIndex = 0;
            }
            setDrawingPair(animContent.get(animIndex));
        }
    }

    public void setSwitchAnim(Pair<BaseAnimation, BaseAnimation> pair)
    {
        // A null pair is ignored, but a pair with a null member still reaches setDrawingPair and
        // is replaced by the defaults.
        if(pair != null) {
            setDrawingPair(pair);
        }
    }

    public void switchImage() {
        if (_content == null) {
            return;
        }
        // The current slot becomes the disappearing one. For example, with three images and
        // imageIndex 2, lastImageIndex becomes 2 and imageIndex wraps to 0.
        lastImageIndex = imageIndex;
        imageIndex++;
        if (imageIndex >= _content.length) {
            imageIndex = 0;
        }
        // Dropping the drawers makes draw create fresh ones, which restarts both animations for
        // the new pair of images.
        resetDrawer();
        markDirtyView();
    }

    public void setCurrentIndex(int index) {
        // There is no range check here; an index past the end is wrapped by modulo when it is
        // drawn, and lastImageIndex keeps its old value.
        imageIndex = index;
        resetDrawer();
        markDirtyView();
    }


    @Override
    public void destroy() {
        super.destroy();
        // The flag is set before the content is released, so the switch task stops rescheduling.
        _destroy = true;
        resetRender();
    }

    @Override
    public int getDefaultFocusMode() {
        return 4;
    }


    /**
     * Binds the "image_shower_v2" render type for "item" views to this class.
     */
    public static void register() {
        XulRenderFactory.registerBuilder("item", "image_shower_v2", new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                return new ImageSwitchRenderV2(ctx, view);
            }
        });

    }

    private void resetRender() {
        // _content is cleared before the drawables are released, so draw and
        // collectPendingImageItem see no content while bitmaps are recycled.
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
        // Old drawables are released before the rebuild. The indices are not reset, so an index
        // beyond the new size is wrapped by the getters.
        resetRender();
        XulAttr attrPosterImages = _view.getAttr("poster.image");
        if(attrPosterImages != null) {
            attrPosterImages.getStringValue();
            // The attribute's binding name is the child-node name that parseBindingData matches.
            final String imgBindingName = attrPosterImages.getBinding();
            parseBindingData(imgBindingName);
            int _contentSize = itemImageUrls.size();
            _content = new DrawableInfo[_contentSize];
            int index = 0;
            for (String url : itemImageUrls) {
                _content[index] = new DrawableInfo(url);
                index++;
            }
        }
    }

    /**
     * Walks each root node's children from the first one while their names match. It stops at the
     * first child that does not match, so children img, img, title, img yield two URLs.
     */
    private void parseBindingData(String imageBindingName) {
        _view.getBinding();
        ArrayList<XulDataNode> rootData = _view.getBindingData();
        itemImageUrls.clear();
        // Empty binding data leaves the list empty, and syncData then builds a zero-length array,
        // which draws nothing.
        if (rootData == null || rootData.size() == 0) {
            Log.e(TAG, "parseBindingData() 绑定数据为空");
            return;
        }

        for (XulDataNode xulDataNode : rootData) {
            XulDataNode firstChild = xulDataNode.getFirstChild();
            while (firstChild != null && imageBindingName.equals(firstChild.getName())) {
                String img_url = firstChild.getValue();
                itemImageUrls.add(img_url);

                firstChild = firstChild.getNext();
            }
        }
    }


    @Override
    public void draw(XulDC dc, Rect rect, int xBase, int yBase) {
        // The outgoing image is painted first and the incoming one over it; the next image is then
        // pulled from the cache so the following switch can show it sooner.
        super.draw(dc, rect, xBase, yBase);
        super.drawBackground(dc, rect, xBase, yBase);

        drawDisappearImage(dc, rect, xBase, yBase);
        drawAppearImage(dc, rect, xBase, yBase);

        prepareNextBitmap();
    }

    private void drawDisappearImage(XulDC dc, Rect rect, int xBase, int yBase) {
        DrawableInfo drawableInfo = getDisappearDrawableInfo();
        // Nothing is drawn until the first switch; a slot with no bitmap yet is filled with the
        // default picture paint as a placeholder.
        if (drawableInfo == null) {
            return;
        }
        XulDrawable xulDrawable = drawableInfo.prepareBitmap();
        if (xulDrawable == null) {
            dc.drawRect(rect, XulRenderContext.getDefPicPaint());
        } else {

            RectF animRect = getAnimRect();

            final BaseAnimation drawable = getDisappearXulAnimationDrawable();
            // The drawer is created lazily, because resetDrawer nulls it on every switch to
            // restart the animation.
            if (drawable.getDrawer() == null) {
                drawable.setDrawer(createDrawer(drawable));
            }
            // Hands the animation the current bitmap and the target size of the animation
            // rectangle before drawing.
            drawable.replace(xulDrawable, animRect.width(), animRect.height());
            drawable.getDrawer().draw(dc, drawable, animRect, XulRenderContext.getDefPicPaint());
        }
    }


    private DrawableInfo getAppearDrawableInfo() {
        DrawableInfo info = null;
        if (_content == null || _content.length == 0) {
            return null;
        }

        // The wrapped value is written back to the field; for example, imageIndex 5 with three
        // images becomes 2.
        if (_content.length <= imageIndex) {
            imageIndex = imageIndex % _content.length;
        }
        info = _content[imageIndex];
        return info;
    }

    /**
     * Only reads from the cache; a miss sets imageChanged so that collectPendingImageItem queues
     * the load.
     */
    private void prepareNextBitmap() {
        if (_content == null || _content.length == 0) {
            return;
        }

        // For example, index 2 of three images gives 3, which wraps to 0.
        int _nxtImageIndex = imageIndex + 1;
        if (_content.length <= _nxtImageIndex) {
            _nxtImageIndex = _nxtImageIndex % _content.length;
        }
        DrawableInfo nextInfo = _content[_nxtImageIndex];
        if (nextInfo == null) {
            return;
        }

        nextInfo.prepareBitmap();
    }

    private DrawableInfo getDisappearDrawableInfo() {
        DrawableInfo info = null;
        if (_content == null || _content.length == 0) {
            return null;
        }

        // No previous image exists before the first switch.
        if (lastImageIndex == -1) {

            return null;
        }
        if (_content.length <= lastImageIndex) {
            lastImageIndex = lastImageIndex % _content.length;
        }
        info = _content[lastImageIndex];
        return info;
    }


    private void drawAppearImage(XulDC dc, Rect rect, int xBase, int yBase) {
        final DrawableInfo drawableInfo = getAppearDrawableInfo();
        if (drawableInfo == null) {
            return;
        }
        final XulDrawable xulDrawable = drawableInfo.prepareBitmap();
        if (xulDrawable == null) {
            dc.drawRect(rect, XulRenderContext.getDefPicPaint());
        } else {

            final BaseAnimation animation = getAppearXulAnimation();

            if (animation.getDrawer() == null) {
                animation.setDrawer(createDrawer(animation));
            }

            RectF animRect = getAnimRect();
            animation.replace(xulDrawable, animRect.width(), animRect.height());

            animation.getDrawer().draw(dc, animation, animRect, XulRenderContext.getDefPicPaint());
        }
    }

    private void setDrawingPair(Pair<BaseAnimation, BaseAnimation> pair) {
        // An incomplete pair is replaced by the defaults. Only the new pair's drawers are reset;
        // the drawers of the pair being replaced are left as they are.
        if (pair == null || pair.first == null || pair.second == null) {
            pair = new Pair<BaseAnimation, BaseAnimation>(defaultShow, holdDisappear);
            XulLog.d(TAG, "use default drawing anim");
        }
        drawingPair = Pair.create(pair.first, pair.second);
        resetDrawer();
    }

    /**
     * Nulling both drawers forces draw to call createDrawer again, so each animation starts from
     * its beginning.
     */
    private void resetDrawer() {
        if (drawingPair == null || drawingPair.first == null || drawingPair.second == null) {
            return;
        }
        drawingPair.first.setDrawer(null);
        drawingPair.second.setDrawer(null);
    }

    private BaseAnimation getDisappearXulAnimationDrawable() {
        return drawingPair.second;
    }

    private BaseAnimation getAppearXulAnimation() {
        return drawingPair.first;
    }

    private XulAnimationDrawer createDrawer(XulAnimationDrawable drawable) {
        XulAnimationDrawer drawer = XulAnimationDrawer.create(drawable, _view, getRenderContext());
        return drawer;
    }

    public int getCurrentIndex() {
        return this.imageIndex;
    }

    public int getSize() {
        return _content == null ? 0 : _content.length;
    }

    public void cleanImageItems(DrawableInfo info) {
        if (info == null) {
            return;
        }
        XulDrawable drawable;
        {
            // The field is cleared before recycling, so prepareBitmap sees null and goes back to
            // the cache instead of using a recycled drawable.
            drawable = info.drawable;
            info.drawable = null;
        }
        if (drawable != null) {
            drawable.recycle();
            if (drawable instanceof XulBitmapDrawable) {
                Bitmap bmp = XulBitmapDrawable.detachBitmap((XulBitmapDrawable) drawable);
                if (bmp != null) {
                    // The detached bitmap is recycled inside a try, so a failure is only printed
                    // and the cleanup continues.
                    try {
                        bmp.recycle();
                        XulLog.d("ImageSwitchRender","回收图片");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public XulWorker.DrawableItem collectPendingImageItem() {
        // On data or layout changes, and when there is no content, the base class supplies the
        // pending item.
        if (_isDataChanged() || _isLayoutChanged()) {
            return super.collectPendingImageItem();
        }
        if (_content == null || _content.length == 0) {
            return super.collectPendingImageItem();
        }
        if (imageChanged) {
            long now = XulUtils.timestamp();
            boolean hasImagesLoaded = true;
            // With three images and imageIndex 2, the next slot is 0.
            int nxtIndex = (imageIndex + 1) % _content.length;
            for (int i = 0; i < _content.length; i++) {
                DrawableInfo item = _content[i];

                // Slots other than the previous, current and next ones lose their bitmaps; with
                // three or fewer images, none are freed.
                if (i != lastImageIndex && i != imageIndex && i != nxtIndex) {
                    cleanImageItems(item);
                    continue;
                }

                DrawableInfo drawItem = item;
                if (drawItem == null) {
                    continue;
                }
                // Items already loading, items without a URL, and items with a live drawable are
                // skipped.
                if (drawItem._isLoading) {
                    continue;
                }
                if (TextUtils.isEmpty(drawItem.imgUrl)) {
                    continue;
                }
                if (drawItem.drawable != null && !drawItem.drawable.isRecycled()) {
                    continue;
                }
                // At least one needed slot is still unloaded, so imageChanged stays set and later
                // calls keep trying.
                hasImagesLoaded = false;

                int loadFailedInterval;
                // The first three failures retry after 5 s and later ones after 30 min.
                // _lastLoadFailedTime starts at 0, so the first attempt always passes the check.
                if (drawItem._loadFailedCounter < 3) {
                    loadFailedInterval = 5000; // 5s
                } else {
                    loadFailedInterval = 1800000; // 30min
                }
                if (now - drawItem._lastLoadFailedTime >= loadFailedInterval) {
                    // Marking the item as loading keeps it from being handed out again before
                    // onImageReady; only one item is returned per call.
                    drawItem._isLoading = true;
                    drawItem.url = drawItem.imgUrl;
                    drawItem.reusable = true;
                    return drawItem;
                }
            }
            if (hasImagesLoaded) {
                imageChanged = false;
            }
        }

        return super.collectPendingImageItem();
    }

    /**
     * Holds one URL's drawable together with the worker request state and the failure backoff
     * counters.
     */
    class DrawableInfo extends XulRenderDrawableItem {
        XulDrawable drawable = null;
        String imgUrl = "";// 当前数据对应的url;
        volatile boolean _isLoading = false;
        long mLoadEndTime = 0;
        volatile long _lastLoadFailedTime = 0;
        volatile int _loadFailedCounter = 0;

        public DrawableInfo(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        /**
         * Returns the held drawable if it is still live, otherwise looks in the worker cache and
         * keeps any live hit. It never starts a load itself; a miss only sets the render's
         * imageChanged. With an empty URL it returns whatever drawable is held.
         */
        public XulDrawable prepareBitmap() {
            final XulDrawable bmp = this.drawable;
            if (TextUtils.isEmpty(imgUrl)) {
                return drawable;
            }
            if (bmp == null || bmp.isRecycled()) {
                final XulDrawable drawable = XulWorker.loadDrawableFromCache(imgUrl);
                if (drawable == null) {
                    imageChanged = true;
                    return null;
                }
                if (drawable.isRecycled()) {
                    imageChanged = true;
                    return null;
                }

                setBitmap(drawable);
                return drawable;
            }
            return bmp;
        }

        void setBitmap(XulDrawable img) {
            if (drawable != img) {
                drawable = img;
            }
        }

        @Override
        public void onImageReady(XulDrawable bmp) {
            // Clears the loading flag first, so collectPendingImageItem may hand the item out
            // again.
            _isLoading = false;
            mLoadEndTime = XulUtils.timestamp();
            if (imgUrl == null) {
                return;
            }

            // A failed load records its time and increases the counter, which drives the 5 s and
            // 30 min retry intervals.
            if (bmp == null) {
                _lastLoadFailedTime = XulUtils.timestamp();
                _loadFailedCounter++;
            } else {
                // A new bitmap resets the failure state and requests a layout update; delivering
                // the same bitmap again changes nothing except the redraw below.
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
}
