/*
 * Expands an album resource into its child videos and preloads each one. preloadResource checks
 * the type, then fetchAlbumContentSync blocks on a latch while the data service query for the
 * album's sub media runs, building one GasketResource per returned node. The children are attached
 * to the album with addContents before each is handed to a fresh PreloadVideoResource, which
 * fetches its URL and warms the video cache.
 */
package com.dalnorix.evs.schedulingcontrol.gaskets.preload;

import com.dalnorix.evs.business.C;
import com.dalnorix.evs.provider.ArrangeFilmProvider;
import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResource;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 预加载专辑资源
 * 说明： 预加载后的GasketResource 为非子源。子源会放在content字段中
 */
public class PreloadAlbumResource extends PreloadResource {
    public static final String TAG = "PreloadAlbumResource";

    @Override
    public void preloadResource(final GasketResource originResource) {
        if (originResource == null || !(C.Res.isAlbum(originResource.getType()))) {
            XulLog.d(TAG, "not album resource, drop preload request.");
            return;
        }

        // Blocks the calling thread until the query callback fires; an empty list covers both a
        // failed query and an album with no children.
        List<GasketResource> originResourceList = fetchAlbumContentSync(originResource);
        if (originResourceList == null || originResourceList.isEmpty()) {
            XulLog.d(TAG, "no album content resource, drop preload request.");
            return;
        }

        // Children are attached before video preloading, so the album keeps them even when a
        // child's URL fetch later fails.
        originResource.addContents(originResourceList);

        PreloadVideoResource preloadVideo = new PreloadVideoResource();
        for (GasketResource resource :
                originResourceList) {
            preloadVideo.preloadResource(resource);
        }
        XulLog.d(TAG, "preload success.");
    }

    private List<GasketResource> fetchAlbumContentSync(final GasketResource originResource) {
        final String cCode = originResource.getcId();
        // The latch of count one lets this method wait for whichever callback arrives; each
        // callback path counts it down exactly once, otherwise await would never return.
        final CountDownLatch mLatch = new CountDownLatch(1);
        final List<GasketResource> result = new ArrayList<>();

        XulDataService.obtainDataService()
                .query("com.dalnorix.plugin.test.ArrangeFilmProvider")
                .where(ArrangeFilmProvider.DK_TYPE).is("fetchSubMedia")
                .where(DataProvider.DK_DATA_ID).is(cCode)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {
                        if (data == null || !data.hasChild()) {
                            mLatch.countDown();
                            return;
                        }

                        // Sequence numbers start from the album's own seq and step by 0.001 per
                        // child, so an album at seq 5.0 with three children gives about 5.001,
                        // 5.002 and 5.003, keeping them in node order.
                        float seq = originResource.getSeq();
                        for (XulDataNode seriesNode = data.getFirstChild(); seriesNode != null; seriesNode = seriesNode.getNext()) {
                            seq += 0.001f;
                            String cid = seriesNode.getValue();
                            String duration = seriesNode.getAttributeValue("duration");

                            GasketResource newResource = new GasketResource();
                            newResource.setcId(cid);
                            newResource.setDuration(duration);
                            newResource.setSeq(seq);
                            // sub media of an album are videos
                            newResource.setType(1);

                            result.add(newResource);
                        }
                        mLatch.countDown();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        // A failed query leaves the list empty, which preloadResource treats as
                        // nothing to preload.
                        mLatch.countDown();
                    }
                });
        try {
            // If interrupted, the wait ends early and whatever the callback has added so far is
            // returned.
            mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }
}
