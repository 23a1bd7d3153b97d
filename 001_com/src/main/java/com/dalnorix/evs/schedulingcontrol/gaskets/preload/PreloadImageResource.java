/*
 * Preloads the images behind an image resource: it fetches the URL node for the resource's cId
 * with position 0 through the shared getUrlNodeSync, then passes each returned id and url pair to
 * GasketImagesCache.preloadImage.
 */
package com.dalnorix.evs.schedulingcontrol.gaskets.preload;

import com.dalnorix.evs.business.C;
import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResource;
import com.dalnorix.evs.schedulingcontrol.gaskets.cache.GasketImagesCache;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * preload image resource
 * preload image resource to {@link com.dalnorix.evs.schedulingcontrol.gaskets.cache.GasketImagesCache}
 */
public class PreloadImageResource extends PreloadResource {
    public static final String TAG = "PreloadImageResource";

    @Override
    public void preloadResource(GasketResource originResource) {
        if (originResource == null || !(C.Res.isImage(originResource.getType()))) {
            XulLog.d(TAG, "not image resource, drop preload request.");
            return;
        }

        // A null or childless node means the query failed or returned nothing, and the request
        // ends with only a log line.
        XulDataNode result = getUrlNodeSync(originResource.getcId(), 0);
        if (result != null && result.hasChild()) {
            for (XulDataNode resultItem = result.getFirstChild(); resultItem != null; resultItem = resultItem.getNext()) {
                String cid = resultItem.getChildNodeValue("id");
                String url = resultItem.getChildNodeValue("url");

                // The cache is keyed by each child's id value rather than the original resource's
                // cId.
                GasketImagesCache.preloadImage(cid, url);
            }
            XulLog.d(TAG, "preload success.");
            return;
        }
        XulLog.d(TAG, "fetch url error, cancel preload");
    }
}
