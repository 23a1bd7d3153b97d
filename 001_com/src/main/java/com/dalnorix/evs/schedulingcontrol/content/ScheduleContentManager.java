/*
 * Resolves schedule content ids (images, videos and albums) to URLs through the
 * ArrangeFilmProvider data service, keeps the id-to-url results in dict, and starts an image or
 * video prefetch for each resolved id. Work from add and getPath(List) runs on a single-thread
 * executor. There prepareContent skips ids that are already cached or resolved, splits the rest
 * into an image batch and a video batch, and requests each batch. The caller's callback is posted
 * to the main looper once both batches have reported. Albums are expanded into their sub-videos by
 * getSubMediaIdSync, which waits on a latch while its query runs on the main looper, and in
 * offline mode it reads a stored Album row instead.
 */
package com.dalnorix.evs.schedulingcontrol.content;

import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.evs.App;
import com.dalnorix.evs.business.C;
import com.dalnorix.evs.provider.ArrangeFilmProvider;
import com.dalnorix.evs.schedulingcontrol.Album;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.schedulingcontrol.content.helper.ImageCacheHelper;
import com.dalnorix.evs.schedulingcontrol.content.helper.ResourceAccessWatcher;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.litepal.crud.DataSupport;

/**
 * 管理节目单中的节目内容，包括视频，图片。获取节目地址，预下载或预缓存接口。
 */
public enum ScheduleContentManager {
    INSTANCE;

    private static final boolean DEBUG = true;
    public final static String TAG = "ScheduleContentManager";

    /**
     * Tasks run one at a time in submit order, so a task blocked inside getSubMediaIdSync delays
     * every prepareContent or expansion queued behind it.
     */
    ExecutorService service = Executors.newSingleThreadExecutor();

    XulDataService dataService = XulDataService.obtainDataService();

    /**
     * Filled by onReceiveContentUrls. Having a key here is enough for hasDownload to count an id
     * as available, whatever the type.
     */
    private Map<String, String> dict = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Maps an image id to the cache key of its resolved url; ImagePrefetch writes it.
     */
    private Map<String, String> imageKeyDict = new HashMap<String, String>();
    /**
     * Album id to its sub-resources, rewritten on every online getSubMediaIdSync call, even when
     * the result is empty.
     */
    private Map<String, List<ScheduleResource>> albums = new HashMap<String, List<ScheduleResource>>();

    public interface Callback<T> {
        void onResult(T data);
    }

    /**
     * Holds one resolved id; subclasses decide how that id's content is preloaded.
     */
    private abstract static class Prefetch {

        private String id;

        protected Prefetch(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }

        protected abstract void prefetch();
    }

    private class VideoPrefetch extends Prefetch {
        protected VideoPrefetch(String id) {
            super(id);
        }

        @Override
        public void prefetch() {
            VideoCacheHelper.preloadVideo(getId());
        }
    }

    private class ImagePrefetch extends Prefetch {
        protected ImagePrefetch(String id) {
            super(id);
        }

        @Override
        public void prefetch() {
            String id = this.getId();
            // onReceiveContentUrls puts the url into dict before creating this prefetch, so the
            // url is found here. An unknown id gives "".
            String url = getPath(id, "");
            imageKeyDict.put(id, ImageCacheHelper.getCacheKey(url));
            ImageCacheHelper.preloadImage(id);
        }
    }

    /**
     * Runs on the executor. Every path ends in exactly one posted callback: for null contents,
     * when nothing needs fetching, or when the two-batch counter reaches zero. Type 0 goes into
     * the image batch and any other value into the video batch.
     */
    private void prepareContent(final XulDataNode contents, final Callback callback) {

        if (null == contents) {
            handleCallback(null, callback);
            return;
        }

        List<Pair<String, Integer>> images = new ArrayList<Pair<String, Integer>>();
        List<Pair<String, Integer>> videos = new ArrayList<Pair<String, Integer>>();

        final long endTime = XulUtils.tryParseLong(contents.getAttributeValue("end_time"));

        String id;
        int typeVal;
        for (XulDataNode child = contents.getFirstChild(); null != child; child = child.getNext()) {
            id = child.getValue();
            typeVal = XulUtils.tryParseInt(child.getAttributeValue("type"));
            if (typeVal != 0) {
                // Any non-image id records the schedule's end_time as its last access, whether or
                // not it still needs fetching.
                ResourceAccessWatcher.INSTANCE.setVideoLastAccess(id, endTime);
            }

            // Ids already in the image cache, the video cache or dict are skipped, so repeated
            // schedules do not request them again.
            if (!hasDownload(id, typeVal)) {
                Pair item = new Pair(id, typeVal);
                if (typeVal == 0) {
                    images.add(item);
                } else {
                    videos.add(item);
                }
            } else {
                XulLog.d(TAG, "id:" + id + "  has hit history.");
            }
        }
        if (videos.isEmpty() && images.isEmpty()) {
            handleCallback(null, callback);
            return;
        }

        //两个都处理完之后回调
        Callback call = new Callback() {
            // Starts at 2, one count per batch. An empty batch counts down at once, so with only
            // videos the image branch brings it to 1 and the video response brings it to 0. The
            // decrements can come from the executor thread or the main looper.
            AtomicInteger count = new AtomicInteger(2);

            @Override
            public void onResult(Object data) {
                if (count.decrementAndGet() == 0) {
                    handleCallback(null, callback);
                }
            }
        };
        if (!videos.isEmpty()) {
            requestContentUrl(videos, 1, call);
        } else {
            call.onResult(null);
        }

        if (!images.isEmpty()) {
            requestContentUrl(images, 0, call);
        } else {
            call.onResult(null);
        }
    }

    /**
     * Images are checked against the image cache and videos against a valid video cache file. For
     * every type, an id present in dict also counts.
     */
    private boolean hasDownload(String id, int typeVal) {
        if (C.Res.isImage(typeVal)) {
            if (ImageCacheHelper.contains(id)) {
                return true;
            }
        } else if (C.Res.isVideo(typeVal)) {
            if (VideoCacheHelper.INSTANCE.checkValidById(id)) {
                return true;
            }
        }
        return dict.containsKey(id);
    }


    /**
     * The batch type is carried into ToPlusUrlCallback so each returned id gets the matching image
     * or video prefetch.
     */
    private void requestContentUrl(List<Pair<String, Integer>> res, int type, final Callback callback) {
        String content = ArrangeFilmProvider.createFetchContentsParams(res);
        dataService.query("com.dalnorix.plugin.test.ArrangeFilmProvider")
                .where(ArrangeFilmProvider.DK_TYPE).is("fetchData")
                .where("contents").is(content)
                .exec(new ToPlusUrlCallback(type, callback));
    }

    /**
     * Each child is expected to carry "id" and "url" child nodes. A null or childless root only
     * logs, leaving dict unchanged and starting no prefetch.
     */
    private void onReceiveContentUrls(XulDataNode root, final int type) {
        if (null == root || !root.hasChild()) {
            XulLog.e(TAG, "onReceiveContentUrls data is null or has no child. ");
            return;
        }
        String id, url;
        Prefetch prefetch;
        for (XulDataNode child = root.getFirstChild(); child != null; child = child.getNext()) {
            id = child.getChildNodeValue("id");
            url = child.getChildNodeValue("url");

            if (DEBUG) {
                XulLog.d(TAG, "id:" + id + "\nurl:" + url);
            }
            // The url must be stored before the prefetch starts, because ImagePrefetch reads it
            // back through getPath.
            put(id, url);
            prefetch = createPrefetch(id, type);
            if (null != prefetch) {
                prefetch.prefetch();
            }
        }
    }

    private void put(String id, String url) {
        synchronized (dict) {
            dict.put(id, url);
        }
    }

    /**
     * Copies end_time onto content_ids so prepareContent can read it, expands any albums, then
     * queues the result with no caller callback. A schedule without content_ids does nothing.
     */
    public void add(XulDataNode scheduleRoot) {
        XulDataNode contents = scheduleRoot.getChildNode("content_ids");
        if (contents != null) {
            contents.setAttribute("end_time", scheduleRoot.getAttributeValue("end_time"));
            parseMedia2SingleVideo(contents, new Callback<XulDataNode>() {

                @Override
                public void onResult(XulDataNode data) {
                    add(data, null);
                }
            });
        }
    }

    private void add(final XulDataNode contents, final Callback callback) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                ScheduleContentManager.this.prepareContent(contents, callback);
            }
        });
    }


    /**
     * Null or empty input posts the callback with null. In offline mode, image urls come from the
     * image cache, each video's url is set to its own id, and the callback runs directly on the
     * calling thread. Online, the urls are filled in on the main looper once both batches return;
     * an id left unresolved gets null.
     */
    public void getPath(final List<ScheduleResource> resources, final Callback<Void> callback) {
        final XulDataNode contents = convert2XulDataNode(resources);
        if (null == contents) {
            handleCallback(null, callback);
        } else if (ControllerCenter.INSTANCE.isOfflineMode()) {
            for (int i = 0; i < resources.size(); i++) {
                ScheduleResource resource = resources.get(i);
                if (C.Res.isImage(resource.type)) {
                    String key = resource.id;
                    String url = ImageCacheHelper.loadUrl(key);
                    resource.setUrl(url);
                } else if (C.Res.isVideo(resource.type)) {
                    String key = resource.id;
                    resource.setUrl(key);
                }
            }
            callback.onResult(null);

        } else {
            add(contents, new Callback() {
                @Override
                public void onResult(Object data) {
                    buildResult();
                    handleCallback(null, callback);
                }

                private void buildResult() {

                    for (int i = 0; i < resources.size(); i++) {
                        ScheduleResource cNode = resources.get(i);
                        String url = getPath(cNode.id);

                        if (C.Res.isImage(cNode.type)) {
                            cNode.setUrl(url);
                        } else if (C.Res.isVideo(cNode.type)) {
                            cNode.setUrl(url);
                        }
                    }
                }

            });
        }
    }


    /**
     * The image cache takes priority. When hasDownload reports the id, the dict value replaces
     * defValue even if that value is null; defValue is returned only when neither source applies.
     */
    public String getPath(String id, String defValue) {
        Map<String, String> dict = this.dict;
        if (ImageCacheHelper.contains(id)) {
            return ImageCacheHelper.loadUrl(id);
        } else if (hasDownload(id, -1)) {
            defValue = dict.get(id);
        }
        return defValue;
    }

    public String getPath(String id) {
        return getPath(id, null);
    }


    /**
     * Always returns true, so remove(String[]) returns the array length; ["a","b","a"] gives 3.
     * Only the dict entry is removed, and cached files stay.
     */
    public boolean remove(String id) {
        synchronized (dict) {
            dict.remove(id);
        }
        return true;
    }

    public int remove(String[] ids) {
        int count = 0;
        for (String id : ids) {
            if (remove(id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Data is delivered as given on the main looper, and a null callback is simply ignored there.
     */
    private <T> void handleCallback(final T data, final Callback<T> callback) {
        App.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onResult(data);
                }
            }
        });
    }

    /**
     * In offline mode it parses the first stored Album row for this id, or returns an empty list
     * when none exists. Online, it posts the query to the main looper and waits without a timeout.
     * Calling it on the main thread would therefore never return, because the query it waits for
     * is queued on that same thread.
     */
    public List<ScheduleResource> getSubMediaIdSync(String id) {
        if (ControllerCenter.INSTANCE.isOfflineMode()) {
            List<Album> list = DataSupport.where("albumid = ?", id).find(Album.class);
            List<ScheduleResource> ret = new ArrayList<>();
            if (list != null && !list.isEmpty()) {
                Album item = list.get(0);
                List<String> videos = item.getVideos();
                if (videos != null) {
                    for (String data : videos) {
                        ScheduleResource resource = ScheduleResource.parse(data);
                        ret.add(resource);
                    }
                }
            }
            return ret;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final List<ScheduleResource> result = new ArrayList<>();
        final String albumId = id;
        App.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                dataService.query("com.dalnorix.plugin.test.ArrangeFilmProvider")
                        .where(ArrangeFilmProvider.DK_TYPE).is("fetchSubMedia")
                        .where(DataProvider.DK_DATA_ID).is(albumId)
                        .exec(new XulDataCallback() {
                            @Override
                            public void onResult(XulDataService.Clause clause, int status, XulDataNode event) {
                                if (event != null && event.hasChild()) {
                                    Album album = new Album();
                                    album.setAlbumId(albumId);

                                    String id, type, duration;
                                    for (XulDataNode node = event.getFirstChild(); node != null; node = node.getNext()) {
                                        id = node.getValue();
                                        // Every sub-item is typed "1", the same value
                                        // prepareContent and parseMedia2SingleVideo use for
                                        // videos.
                                        type = String.valueOf(1);
                                        duration = node.getAttributeValue("duration");
                                        ScheduleResource item = new ScheduleResource(id, type, duration);
                                        item.setName(node.getAttributeValue("name"));
                                        album.addContentId(item.build());
                                        result.add(item);
                                    }
                                    // The stored Album row is replaced only when the response has
                                    // children, so a failed or empty response keeps the previous
                                    // offline copy.
                                    DataSupport.deleteAll(Album.class, "albumid = ?", albumId);
                                    album.save();
                                }
                                latch.countDown();
                            }

                            @Override
                            public void onError(XulDataService.Clause clause, int status) {
                                XulLog.e(TAG, "request sub media error");
                                latch.countDown();
                            }
                        });
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        albums.put(id, result);
        return result;
    }

    /**
     * Returns null for null or empty input. Otherwise each resource becomes an "item" child with
     * the id as its value and a "type" attribute.
     */
    private XulDataNode convert2XulDataNode(List<ScheduleResource> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        XulDataNode contents = XulDataNode.obtainDataNode("content_ids");
        XulDataNode item;
        for (ScheduleResource content : ids) {
            item = contents.appendChild("item");
            item.setValue(content.id);
            item.setAttribute("type", content.type);
        }
        return contents;
    }


    /**
     * Both the success and the error path post the callback, so the two-batch counter in
     * prepareContent always receives its count.
     */
    private class ToPlusUrlCallback extends XulDataCallback {
        private Callback callback;
        private int type;

        ToPlusUrlCallback(int type, Callback callback) {
            this.type = type;
            this.callback = callback;
        }

        @Override
        public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
            onReceiveContentUrls(data, type);
            handleCallback(null, callback);
        }

        @Override
        public void onError(XulDataService.Clause clause, int status) {
            XulLog.e(TAG, "request info error");
            handleCallback(null, callback);
        }
    }

    /**
     * Returns null for a type that is neither image nor video, and onReceiveContentUrls then
     * starts no prefetch.
     */
    public Prefetch createPrefetch(String id, int type) {
        if (C.Res.isImage(type)) {
            return new ImagePrefetch(id);
        } else if (C.Res.isVideo(type)) {
            return new VideoPrefetch(id);
        }
        return null;
    }


    /**
     * Queued on the executor. Each album is replaced in place by its sub-resources and an empty
     * album is dropped; the flattened list is posted to the main looper.
     */
    public void parseMedia2SingleVideo(final List<ScheduleResource> conents, final Callback<List<ScheduleResource>> callback) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                List<ScheduleResource> cids = new ArrayList<ScheduleResource>();
                for (ScheduleResource c : conents) {
                    if (C.Res.isAlbum(c.type)) {
                        List<ScheduleResource> video = getSubMediaIdSync(c.id);
                        if (!video.isEmpty()) {
                            cids.addAll(video);
                        }
                    } else {
                        cids.add(c);
                    }
                }
                handleCallback(cids, callback);
            }
        });
    }

    /**
     * The input is returned unchanged when it is empty or its first child is an image. Otherwise a
     * new content_ids node is built with end_time copied over, video children cloned and album
     * children expanded into type-1 items. Children of any other type, including images after the
     * first child, are left out.
     */
    public void parseMedia2SingleVideo(final XulDataNode conents,
                                       final Callback<XulDataNode> callback) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                if (conents == null || !conents.hasChild()) {
                    handleCallback(conents, callback);
                    return;
                }

                //first child
                XulDataNode first = conents.getFirstChild();
                String firstType = first.getAttributeValue("type");

                //image has no album
                if (C.Res.isImage(firstType)) {
                    handleCallback(conents, callback);
                    return;
                }


                XulDataNode result = XulDataNode.obtainDataNode("content_ids");
                result.setAttribute("end_time", conents.getAttributeValue("end_time"));
                String value, type;
                List<ScheduleResource> mediaIds;
                for (XulDataNode child = conents.getFirstChild(); child != null; child = child.getNext()) {
                    type = child.getAttributeValue("type");
                    if (C.Res.isVideo(type)) {
                        result.appendChild(child.makeClone());
                    } else if (C.Res.isAlbum(type)) {
                        value = child.getValue();
                        mediaIds = getSubMediaIdSync(value);
                        for (ScheduleResource cid : mediaIds) {
                            result.appendChild("item", cid.id).setAttribute("type", 1);
                        }
                    }
                }
                handleCallback(result, callback);
            }
        });
    }

    /**
     * Blocks the caller. When the id is unresolved, it requests a single video-typed entry, waits
     * at most 10 seconds, and then reads dict again. The result can still be null or empty.
     */
    public String fetchPlayUrl(String id) {
        String playUrl = getPath(id);
        if (TextUtils.isEmpty(playUrl)) {
            List<Pair<String, Integer>> res = new ArrayList<>();
            res.add(new Pair(id, 1));
            String content = ArrangeFilmProvider.createFetchContentsParams(res);
            final CountDownLatch latch = new CountDownLatch(1);
            dataService.query("com.dalnorix.plugin.test.ArrangeFilmProvider")
                    .where(ArrangeFilmProvider.DK_TYPE).is("fetchData")
                    .where("contents").is(content)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
                            onReceiveContentUrls(data, 1);
                            latch.countDown();
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int status) {
                            XulLog.e(TAG, "request info error");
                        }
                    });
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playUrl = getPath(id);
        }
        return playUrl;
    }

    public String fetchUrl(String id, String type) {
        String playUrl = getPath(id);
        if (TextUtils.isEmpty(playUrl)) {
            List<Pair<String, Integer>> res = new ArrayList<>();
            // Video types are requested as 1 and everything else as 0, so the prefetch started for
            // the reply matches the resource kind.
            final int resType = C.Res.isVideo(type) ? 1 : 0;
            res.add(new Pair(id, resType));
            String content = ArrangeFilmProvider.createFetchContentsParams(res);
            final CountDownLatch latch = new CountDownLatch(1);
            dataService.query("com.dalnorix.plugin.test.ArrangeFilmProvider")
                    .where(ArrangeFilmProvider.DK_TYPE).is("fetchData")
                    .where("contents").is(content)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
                            onReceiveContentUrls(data, resType);
                            latch.countDown();
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int status) {
                            XulLog.e(TAG, "request info error");
                        }
                    });
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playUrl = getPath(id);
        }
        return playUrl;
    }
}
