/*
 * Drives a debug page that lists stored schedule records by day and previews their content. When
 * rendering is ready, saved ScheduleList rows are sorted by tag, newest first, and bound to
 * "schedule_list". Checking a day runs getScheduleList on a single-thread executor, which builds
 * one node per time slot and passes it to refreshData. refreshData drops results for a key that is
 * no longer checked and rebinds "schedule_content" on the main looper. Preview commands switch
 * between an image block and a video block through delayed runnables on a main-thread Handler, and
 * the menu key offers to re-download the focused item.
 */
package com.dalnorix.evs.debug;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dalnorix.evs.App;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.schedulingcontrol.ScheduleList;
import com.dalnorix.evs.schedulingcontrol.content.PlayerProxy;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleCacheManager;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleContentManager;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleResource;
import com.dalnorix.evs.schedulingcontrol.content.helper.ImageCacheHelper;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.evs.utils.player.core.XulMediaPlayer;
import com.dalnorix.evs.utils.player.core.impl.ProxyPlayer;
import com.dalnorix.evs.utils.player.core.impl.XulAndroidPlayer;
import com.dalnorix.evs.widget.XulExt_ExternalAndroidFrameLayout;
import com.dalnorix.evs.widget.XulToast;
import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.plugins.app.dialog.DialogCustomEvent;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.litepal.crud.DataSupport;

/**
 * Also supplies the page type, page id and event source through StcBigDataPageReportObj, all
 * defined at the bottom of the class.
 */
public class ScheduleRecordBehavior extends BaseBehavior implements StcBigDataPageReportObj {
    public static final String TAG = "ScheduleRecordBehavior";
    public static final String NAME = "com.dalnorix.evs.debug.ScheduleRecordBehavior";
    public static final String XUL_LAYOUT_FILE = "debug/xul_debug_page.xml";
    public static final String XUL_LAYOUT_FILE_V = "debug/xul_debug_page_v.xml";

    /**
     * Wraps the right-hand container so refreshData can scroll it back to offset 0 before each new
     * content binding.
     */
    private XulSliderAreaWrapper rcWrapper;

    private XulView imagePreview;
    private XulView videoPreview;
    // 视频时长
    private XulView durationLabel;
    private XulView nameLabel;
    private XulExt_ExternalAndroidFrameLayout xulExt_externalAndroidFrameLayout;
    /**
     * Stays null until the layout asks for an "Android.VideoView" external view, so every use
     * outside the player callback checks for null first.
     */
    private ProxyPlayer mPlayer;

    /**
     * Set by preview just before the runnable is posted, so a runnable always uses the latest URL
     * when it fires, not the URL current when it was queued.
     */
    private String videoUrl;
    private String imageUrl;

    /**
     * Runs 300 ms after an image preview is requested and draws the image by setting it as the
     * preview view's background.
     */
    private Runnable previewImage = new Runnable() {
        @Override
        public void run() {
            imagePreview.setStyle(XulPropNameCache.TagId.BACKGROUND_IMAGE, imageUrl);
            imagePreview.resetRender();
        }
    };
    private Runnable previewVideo = new Runnable() {
        @Override
        public void run() {
            // Nothing can play before a URL has been chosen or before xulCreateExternalView has
            // created the player.
            if (TextUtils.isEmpty(videoUrl) || mPlayer == null) {
                return;
            }
            // Stopping before open keeps the old stream from playing on. onComplete posts this
            // runnable again, so the same URL replays in a loop.
            mPlayer.stop();
            mPlayer.open(videoUrl);
            mPlayer.play();
        }
    };

    public ScheduleRecordBehavior(XulPresenter xulPresenter) {
        super(xulPresenter, null);
    }

    /**
     * Bound to the main looper so both preview runnables touch views on the UI thread.
     * xulOnDestroy clears every pending message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs getScheduleList tasks one at a time, in the order they were submitted.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();

    /**
     * MMDD turns a day tag into a day label such as "03月15日", and HHMMSS formats the slot start
     * and end times.
     */
    static final SimpleDateFormat MMDD = new SimpleDateFormat("MM月dd日");
    static final SimpleDateFormat HHMMSS = new SimpleDateFormat("HH:mm:ss");

    /**
     * Registers a factory under NAME so the behavior manager can build a new instance for each
     * presenter that asks for this behavior.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new ScheduleRecordBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ScheduleRecordBehavior.class;
            }
        });
    }

    /**
     * The view ids looked up here must exist in the layout, because later handlers use the fields
     * without null checks.
     */
    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        final XulView container = _xulRenderContext.findItemById("category_container");
        final XulView rightContainer = _xulRenderContext.findItemById("right_container");
        rcWrapper = XulSliderAreaWrapper.fromXulView(rightContainer);
        imagePreview = _xulRenderContext.findItemById("preview_console");
        videoPreview = _xulRenderContext.findItemById("video_preview");
        nameLabel = _xulRenderContext.findItemById("video_name_label");
        durationLabel = _xulRenderContext.findItemById("video_duration_label");

        // The day list is read from the database and bound right away, on the calling thread.
        XulDataNode dataNode = fetchAllSchedulesSorted();
        _xulRenderContext.refreshBinding("schedule_list", dataNode);
        // After 150 ms the category container takes focus, and the focused item gets a "click"
        // action, as if the user had selected it.
        App.getAppInstance().postDelayToMainLooper(new Runnable() {
            @Override
            public void run() {
                XulLayout layout = _xulRenderContext.getLayout();
                layout.requestFocus(container);
                XulView xulView = layout.getFocus();
                if (xulView != null) {
                    XulPage.invokeAction(xulView, "click", null);
                }
            }
        }, 150);
    }

    /**
     * Dispatches on command: "on_item_checked" loads a day's slots and returns early, while the
     * two preview commands show or clear the preview for the item's type.
     */
    @Override
    public void xulDoAction(final XulView view, String action, String type, String command, Object userdata) {
        super.xulDoAction(view, action, type, command, userdata);

        if ("on_item_checked".equals(command)) {
            XulLog.d(TAG, "on_item_checked");
            onCheckedItem(view);
            return;
        }

        if ("preview_content".equals(command)) {
            // 预览选中的排期内容
            XulDataNode bindingData = view.getBindingData(0);
            String idVal = bindingData.getChildNodeValue("id");
            String nameVal = bindingData.getChildNodeValue("name");
            String typeVal = bindingData.getChildNodeValue("type");
            // Types "1" and "2" go to the video player and type "0" to the image view. Any other
            // type does nothing.
            if ("1".equals(typeVal) || "2".equals(typeVal)) {
                previewVideo(idVal, nameVal);
            } else if ("0".equals(typeVal)) {
                previewImage(idVal);
            }
        }
        // Removing the pending runnable keeps a preview queued within the last 300 ms from
        // appearing after the cancel. Images are cleared by setting an empty background.
        if ("preview_content_cancel".equals(command)) {
            XulDataNode bindingData = view.getBindingData(0);
            String idVal = bindingData.getChildNodeValue("id");
            String nameVal = bindingData.getChildNodeValue("name");
            String typeVal = bindingData.getChildNodeValue("type");
            if ("1".equals(typeVal) || "2".equals(typeVal)) {
                mHandler.removeCallbacks(previewVideo);
                if (mPlayer != null) {
                    mPlayer.stop();
                }
            } else if ("0".equals(typeVal)) {
                mHandler.removeCallbacks(previewImage);
                imagePreview.setStyle(XulPropNameCache.TagId.BACKGROUND_IMAGE, "");
                imagePreview.resetRender();
            }
        }
    }

    /**
     * The image URL comes from ImageCacheHelper and the video URL from PlayerProxy's local URL,
     * both looked up by content id.
     */
    private void previewImage(String idVal) {
        String uri = ImageCacheHelper.loadUrl(idVal);
        preview("0", uri, null);
    }

    private void previewVideo(String idVal, String name) {
        String url = PlayerProxy.getLocalUrl(idVal);
        preview("1", url, name);
    }

    /**
     * Works as a debounce: each call removes the pending runnable before posting a new one 300 ms
     * later. If three items are previewed within 300 ms, only the third URL is loaded. An image
     * preview also stops any playing video.
     */
    private void preview(String type, String url, String name) {
        if ("0".equals(type)) {
            setImagePreviewBlock();
            if (mPlayer != null) {
                mPlayer.stop();
            }
            imageUrl = url;
            mHandler.removeCallbacks(previewImage);
            mHandler.postDelayed(previewImage, 300);
        } else {
            setVideoPreviewBlock();
            nameLabel.setAttr("text", name);
            nameLabel.resetRender();
            videoUrl = url;
            mHandler.removeCallbacks(previewVideo);
            mHandler.postDelayed(previewVideo, 300);
        }
    }

    /**
     * The "key" attribute holds the tag that fetchAllSchedulesSorted stored as each day's "key"
     * child.
     */
    private void onCheckedItem(XulView view) {
        // 根据key 获取详细排期
        String key = view.getAttrString("key");
        getScheduleList(key);
    }

    /**
     * Type "0" is checked against the image cache and "1" or "2" against the video cache, by id. A
     * null, empty or unknown type gives false.
     */
    private boolean checkCached(String type, String id) {
        boolean cached = false;
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
            case "0":
                cached = ImageCacheHelper.checkValid(id);
                break;
            case "1":
            case "2":
                cached = VideoCacheHelper.INSTANCE.checkValidById(id);
                break;
            }
        }
        return cached;
    }

    /**
     * 每个元素代表一天的排期记录，按 tag 倒序排列，当天的记录会标注“今天”
     */
    private XulDataNode fetchAllSchedulesSorted() {
        // Loads every ScheduleList row, then sorts the list in place.
        List<ScheduleList> scheduleLists = DataSupport.findAll(ScheduleList.class);
        // Compares rhs to lhs, so tags sort in descending string order; for example, "1700000100"
        // comes before "1700000000". A null item or tag compares as equal to anything.
        Collections.sort(scheduleLists, new Comparator<ScheduleList>() {
            @Override
            public int compare(ScheduleList lhs, ScheduleList rhs) {
                int i = 0;
                if (lhs != null && rhs != null && lhs.getTag() != null && rhs.getTag() != null) {
                    i = rhs.getTag().compareTo(lhs.getTag());
                }
                return i;
            }
        });

        XulDataNode result = XulDataNode.obtainDataNode("result");
        long now = XulTime.currentTimeMillis();
        for (ScheduleList item : scheduleLists) {
            final String tag = item.getTag();
            XulDataNode dataNode = ScheduleCacheManager.loadPersistentXulDataNode(tag);
            // Days whose persisted node is missing or has no children get no list entry.
            if (dataNode == null || !dataNode.hasChild()) {
                continue;
            }
            XulDataNode node = result.appendChild("item");
            // The tag is read as seconds and scaled to milliseconds: tag "1700000000" becomes
            // 1700000000000 ms.
            long dateInMs = XulUtils.tryParseLong(tag) * 1000;
            String dateStr = MMDD.format(new Date(dateInMs));
            // An entry whose date matches today gets the localized "today" suffix.
            if (XulTime.isSameDate(dateInMs, now)) {
                dateStr += LanguageHelper.getText("plugin_schedule_today");
            }
            node.appendChild("date", dateStr);
            node.appendChild("key", tag);
        }
        return result;
    }

    /**
     * Set on the UI side for each selection and read by refreshData from the worker thread to
     * reject out-of-date results.
     */
    private String checkedKey = null;

    /**
     * Work runs on the executor because the sub-media lookup below is synchronous.
     */
    private void getScheduleList(final String key) {
        checkedKey = key;
        service.execute(new Runnable() {
            @Override
            public void run() {
                XulDataNode dataNode = ScheduleCacheManager.loadPersistentXulDataNode(key);
                // A missing node, an empty node or one without a "list" child clears the content
                // pane by refreshing with null.
                if (dataNode == null || !dataNode.hasChild() || dataNode.getChildNode("list") == null) {
                    refreshData(key, null);
                    return;
                }

                XulDataNode result = XulDataNode.obtainDataNode("result");
                XulDataNode listNode = dataNode.getFirstChild();
                // Each child of the first child is one time slot with start_time, end_time and
                // index attributes.
                for (XulDataNode child = listNode.getFirstChild(); child != null; child = child.getNext()) {
                    String st = child.getAttributeValue("start_time");
                    String et = child.getAttributeValue("end_time");
                    String index = child.getAttributeValue("index");

                    // Slot times are parsed as milliseconds, unlike the tags, which are seconds.
                    // The label reads "HH:mm:ss ~ HH:mm:ss", then spaces and the index.
                    String time = HHMMSS.format(new Date(XulUtils.tryParseLong(st)));
                    time = time + " ~ " + HHMMSS.format(new Date(XulUtils.tryParseLong(et)));
                    XulDataNode contents = child.getChildNode("content_ids");
                    XulDataNode item = result.appendChild("item");
                    item.appendChild("time", time + "       " + index);

                    if (contents != null) {
                        XulDataNode node = item.appendChild("contents");
                        for (XulDataNode content = contents.getFirstChild(); content != null; content = content.getNext()) {
                            String idVal = content.getValue();
                            String name = content.getAttributeValue("name");
                            final String type = content.getAttributeValue("type");

                            // Non-image content is expanded into its sub-resources, one "each"
                            // node per resource, each with its own id and cached flag, and with
                            // the id standing in for an empty name. With no sub-resources, the
                            // content itself is listed.
                            if (!"0".equals(type)) {
                                // 类型为图片时并不需要展开子内容
                                List<ScheduleResource> list = ScheduleContentManager.INSTANCE.getSubMediaIdSync(idVal);
                                if (list != null && !list.isEmpty()) {
                                    for (int index1 = 0; index1 < list.size(); index1++) {
                                        ScheduleResource resource = list.get(index1);
                                        boolean cached = checkCached(type, resource.id);
                                        XulDataNode each = node.appendChild("each");
                                        each.setAttribute("cached", String.valueOf(cached));
                                        each.appendChild("id", resource.id);
                                        each.appendChild("type", type);
                                        String name1 = TextUtils.isEmpty(resource.name) ? resource.id : resource.name;
                                        each.appendChild("name", name1);
                                    }
                                } else {
                                    boolean cached = checkCached(type, idVal);
                                    XulDataNode each = node.appendChild("each");
                                    each.setAttribute("cached", String.valueOf(cached));
                                    each.appendChild("id", idVal);
                                    each.appendChild("type", type);
                                    each.appendChild("name", TextUtils.isEmpty(name) ? idVal : name);
                                }
                            } else {
                                // Image entries are never expanded and always show their id as the
                                // name.
                                boolean cached = checkCached(type, content.getValue());
                                XulDataNode each = node.appendChild("each");
                                each.setAttribute("cached", String.valueOf(cached));
                                each.appendChild("id", idVal);
                                each.appendChild("type", type);
                                each.appendChild("name", idVal);
                            }
                        }
                    }
                }
                refreshData(key, result);
            }
        });
    }

    /**
     * Drops results for any key other than the latest checked one. If A is checked and then B, A's
     * task still finishes first on the single worker, but by then checkedKey is B, so A's result
     * is discarded.
     */
    private void refreshData(final String key, final XulDataNode dataNode) {
        if (TextUtils.isEmpty(checkedKey) || !checkedKey.equals(key)) {
            XulLog.d(TAG, "drop not match data.");
            return;
        }
        // The binding runs on the main looper, after the content area has scrolled back to its
        // start.
        App.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                rcWrapper.scrollTo(0, false);
                _xulRenderContext.refreshBinding("schedule_content", dataNode);
            }
        });
    }

    /**
     * For "Android.VideoView", builds a frame layout at (x, y) with the requested size, adds it to
     * the render view and creates the player inside it. Every other class goes to the superclass.
     */
    @Override
    public IXulExternalView xulCreateExternalView(String cls, int x, int y, int width, int height, XulView source) {
        if ("Android.VideoView".equals(cls)) {
            xulExt_externalAndroidFrameLayout = new XulExt_ExternalAndroidFrameLayout(_presenter.xulGetContext(), source);
            FrameLayout renderContextView = xulGetRenderContextView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.leftMargin = x;
            lp.topMargin = y;
            renderContextView.addView(xulExt_externalAndroidFrameLayout, lp);
            createPlayer(xulExt_externalAndroidFrameLayout);
            return xulExt_externalAndroidFrameLayout;
        }
        return super.xulCreateExternalView(cls, x, y, width, height, source);
    }

    /**
     * Every handler returns false. Only error, prepared and complete events do anything here.
     */
    private XulMediaPlayer.XulMediaPlayerEvents callback = new XulMediaPlayer.XulMediaPlayerEvents() {
        @Override
        public boolean onError(XulMediaPlayer xmp, int what, String extra) {
            XulToast.showToast(_presenter.xulGetContext(), LanguageHelper.getText("plugin_schedule_video_cannot_play"));
            return false;
        }

        @Override
        public boolean onPrepared(XulMediaPlayer xmp) {
            // Shows the prepared stream's duration, formatted by SystemUtil, in the duration
            // label.
            long duration = xmp.getDuration();
            String durationText = SystemUtil.formatDuration(duration);
            durationLabel.setAttr("text", durationText);
            durationLabel.resetRender();
            return false;
        }

        @Override
        public boolean onSeekComplete(XulMediaPlayer xmp, long mediaTime) {
            return false;
        }

        @Override
        public boolean onComplete(XulMediaPlayer xmp) {
            // Replays after 300 ms through previewVideo, which stops, reopens and plays the
            // current videoUrl.
            mHandler.postDelayed(previewVideo, 300);
            return false;
        }

        @Override
        public boolean onBuffering(XulMediaPlayer xmp, boolean isStart, float percent) {
            return false;
        }

        @Override
        public boolean onProgress(XulMediaPlayer xmp, long mediaTime) {
            return false;
        }

        @Override
        public void onDestroy(XulMediaPlayer xmp) {

        }

        @Override
        public void onVideoSizeChanged(XulMediaPlayer player, int mVideoWidth, int mVideoHeight) {
        }

        @Override
        public boolean onFirstFrame(XulMediaPlayer mp) {
            return false;
        }
    };

    /**
     * Registers the event listener before init, and gives the player a RelativeLayout that fills
     * the given container, since -1 means match-parent in both directions.
     */
    protected View createPlayer(ViewGroup view) {
        mPlayer = new ProxyPlayer(new XulAndroidPlayer(true, true));
        mPlayer.setEventListener(callback);

        RelativeLayout recv = new RelativeLayout(view.getContext());
        view.addView(recv, -1, -1);
        View playerView = mPlayer.init(_presenter.xulGetContext(), recv);
        return playerView;
    }

    /**
     * Both preview methods toggle the "hide" class in opposite directions, then call resetRender
     * so the change is drawn.
     */
    private void setVideoPreviewBlock() {
        imagePreview.addClass("hide");
        imagePreview.resetRender();

        videoPreview.removeClass("hide");
        videoPreview.resetRender();
    }

    private void setImagePreviewBlock() {
        imagePreview.removeClass("hide");
        imagePreview.resetRender();

        videoPreview.addClass("hide");
        videoPreview.resetRender();
    }

    /**
     * Passing a null token removes every pending preview runnable, so none fires after destroy.
     * shutdownNow stops queued schedule loads from running.
     */
    @Override
    public void xulOnDestroy() {
        super.xulOnDestroy();
        if (mPlayer != null) {
            mPlayer.destroy();
        }
        mHandler.removeCallbacksAndMessages(null);
        service.shutdownNow();
    }

    /**
     * Menu is handled on key release, and the event is still passed to the superclass, whose
     * result is returned.
     */
    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    handleMenu();
                    break;
            }
        }
        return super.xulOnDispatchKeyEvent(event);
    }

    /**
     * Only types "1" and "0" get a dialog; type "2" and others do nothing. The id is read again
     * from the captured view when the dialog event arrives.
     */
    private void handleMenu() {
        final XulView xulView = xulGetFocus();
        if (xulView == null) {
            return;
        }
        String type = xulView.getBindingData(0).getChildNodeValue("type");
        if ("1".equals(type)) {
            // video 弹出重新下载
            dialog(1, "page_common_dialog")
                    .extInfo(BaseDialogBehavior.buildErrorInfo(LanguageHelper.getText("plugin_schedule_download_notice")))
                    .onCustomEventListener(new DialogCustomEvent() {
                        @Override
                        public void call(int event, Object... objects) {
                            // Only custom event 100 starts a re-download. For video, the temp file
                            // and the cached file are both deleted before preloading.
                            if (event == 100) {
                                String idVal = xulView.getBindingData(0).getChildNodeValue("id");
                                File tempFile = VideoCacheHelper.INSTANCE.getVideoTempFile(idVal);
                                FileUtil.delete(tempFile);
                                FileUtil.delete(VideoCacheHelper.INSTANCE.getFile(idVal));
                                VideoCacheHelper.preloadVideo(idVal);
                                XulToast.showToast(_presenter.xulGetContext(), LanguageHelper.getText("plugin_schedule_start_downloading"));
                            }
                        }
                    }).show();
        } else if ("0".equals(type)) {
            // image 弹出重新下载
            dialog(1, "page_common_dialog")
                    .extInfo(BaseDialogBehavior.buildErrorInfo(LanguageHelper.getText("plugin_schedule_download_image_notice")))
                    .onCustomEventListener(new DialogCustomEvent() {
                        @Override
                        public void call(int event, Object... objects) {
                            // For images, the cached file is removed and then preloaded again,
                            // under the same event 100 check.
                            if (event == 100) {
                                String idVal = xulView.getBindingData(0).getChildNodeValue("id");
                                ImageCacheHelper.removeFile(idVal);
                                ImageCacheHelper.preloadImage(idVal);
                                XulToast.showToast(_presenter.xulGetContext(), LanguageHelper.getText("plugin_schedule_start_downloading_image"));
                            }
                        }
                    }).show();
        }
    }

    /**
     * Supplies a fixed page type, and getEventSource reports the same PAGE_ID as getPageId.
     */
    @Override
    public String getPageType() {
        return "p_schedule_manager";
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    @Override
    public String getEventSource() {
        return PAGE_ID;
    }

    public static final String PAGE_ID = "page_schedule_record";
}
