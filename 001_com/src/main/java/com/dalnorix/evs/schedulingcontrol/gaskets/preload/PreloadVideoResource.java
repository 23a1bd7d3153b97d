/*
 * Preloads a video resource by fetching its URL node through getUrlNodeSync with position 1 and
 * passing each returned id and url pair to GasketVideosCache.preloadVideo. PreloadAlbumResource
 * reuses it for every child of an album.
 */
package com.dalnorix.evs.schedulingcontrol.gaskets.preload;

import com.dalnorix.evs.business.C;
import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResource;
import com.dalnorix.evs.schedulingcontrol.gaskets.cache.GasketVideosCache;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * 预加载视频资源
 * 将视频资源预加载到mediaPlayer 中进行缓存
 */
public class PreloadVideoResource extends PreloadResource {
    public static final String TAG = "PreloadVideoResource";

    @Override
    public void preloadResource(GasketResource originResource) {
        if (originResource == null || !(C.Res.isVideo(originResource.getType()))) {
            XulLog.d(TAG, "not video resource, drop preload request.");
            return;
        }

        XulDataNode result = getUrlNodeSync(originResource.getcId(), 1);
        // A null or childless node ends the request with only a log line, leaving the video cache
        // untouched.
        if (result != null && result.hasChild()) {
            for (XulDataNode resultItem = result.getFirstChild(); resultItem != null; resultItem = resultItem.getNext()) {
                String cid = resultItem.getChildNodeValue("id");
                String url = resultItem.getChildNodeValue("url");
                // Entries are keyed by each child's id value, not the original resource's cId.
                GasketVideosCache.preloadVideo(cid, url);
            }
            XulLog.d(TAG, "preload success.");
            return;
        }
        XulLog.d(TAG, "fetch url error, cancel preload.");
    }
}
