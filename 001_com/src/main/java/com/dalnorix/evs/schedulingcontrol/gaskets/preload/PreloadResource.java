/*
 * Base for the preload strategies: subclasses check the resource type in preloadResource and use
 * getUrlNodeSync to turn a content id into URL data. That helper turns the asynchronous data
 * service query into a blocking call, so preloading runs on its caller's thread.
 */
package com.dalnorix.evs.schedulingcontrol.gaskets.preload;

import android.util.Pair;

import com.dalnorix.evs.provider.ArrangeFilmProvider;
import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResource;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * preload resource interface
 */
public abstract class PreloadResource {
    public abstract void preloadResource(GasketResource originResource);

    protected XulDataNode getUrlNodeSync(String cid, int postion) {
        final CountDownLatch mLatch = new CountDownLatch(1);
        // The provider takes a list of (id, position) pairs; here the list holds the single pair
        // given by the caller, such as (cid, 0) from the image preloader or (cid, 1) from the
        // video preloader.
        List<Pair<String, Integer>> contents = new ArrayList<>();
        contents.add(new Pair<>(cid, postion));
        // A wrapper node collects the callback's data so it can be read after the latch is
        // released; getFirstChild then yields that data, or null when onError fired or no data
        // arrived.
        final XulDataNode result = XulDataNode.obtainDataNode("result");

        XulDataService.obtainDataService()
                .query("com.dalnorix.plugin.test.ArrangeFilmProvider")
                .where(ArrangeFilmProvider.DK_TYPE).is("fetchData")
                .where("contents").is(ArrangeFilmProvider.createFetchContentsParams(contents))
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {
                        super.onResult(clause, errorCode, data);
                        if (data != null) {
                            result.appendChild(data);
                        }
                        mLatch.countDown();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        super.onError(clause, errorCode);
                        mLatch.countDown();
                    }
                });
        try {
            mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result.getFirstChild();
    }
}
