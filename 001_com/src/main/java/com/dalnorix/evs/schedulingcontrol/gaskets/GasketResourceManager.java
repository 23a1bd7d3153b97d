/*
 * Maintains a rotating list of gasket resources. On creation it restores the last saved list from
 * environment settings. loadGasket queries ArrangeFilmProvider, preloads each image, video or
 * album on one background thread, then replaces the list with the flattened resources sorted by
 * sequence and saves it back. getGasketResource hands the resources out in round-robin order, an
 * AtomicBoolean drops overlapping loads, and the list is guarded by synchronizing on itself.
 */
package com.dalnorix.evs.schedulingcontrol.gaskets;

import com.dalnorix.evs.business.C;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.schedulingcontrol.gaskets.preload.PreloadAlbumResource;
import com.dalnorix.evs.schedulingcontrol.gaskets.preload.PreloadImageResource;
import com.dalnorix.evs.schedulingcontrol.gaskets.preload.PreloadResource;
import com.dalnorix.evs.schedulingcontrol.gaskets.preload.PreloadVideoResource;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public enum GasketResourceManager {
    INSTANCE;

    private static final String TAG = "GasketResourceManager";

    private static final String GASKET_KEY = "Gasket_Resource_List";

    /**
     * Set while a fetch is in flight and cleared when the fetch callback returns, which happens
     * before the background download finishes, so downloads from later loads queue behind it on
     * the executor.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    private List<GasketResource> resourceList = new ArrayList<>();
    /**
     * One thread, so preload batches run one after another in the order they were submitted.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    /**
     * Position of the next resource that getGasketResource returns; it is reset to 0 once it runs
     * past the end.
     */
    private int index = 0;

    GasketResourceManager() {
        List<GasketResource> list = (List<GasketResource>) EnvironmentsLoader.getEnvironment(GASKET_KEY);
        if (list != null && !list.isEmpty()) {
            resourceList.addAll(list);
        }
    }

    public void loadGasket() {
        // getAndSet returns the old flag, so only the first caller goes on until the flag is
        // cleared.
        if (loading.getAndSet(true)) {
            XulLog.d(TAG, "loading, drop request.");
            return;
        }
        fetchResources(new Result<List<GasketResource>>() {
            @Override
            public void onResult(List<GasketResource> list) {
                // null means the query failed or returned no data node; the current list is kept
                // unchanged.
                if (list == null) {
                    XulLog.d(TAG, "no gasket resource.");
                    loading.set(false);
                    return;
                }
                // An empty result clears the list and saves the empty list, so the rotation has
                // nothing to return.
                if (list.isEmpty()) {
                    resourceList.clear();
                    EnvironmentsProvider.insertGlobalSetting(GASKET_KEY, resourceList);
                    loading.set(false);
                    return;
                }
                downloadResources(list);
                loading.set(false);
            }
        });
    }

    private void downloadResources(final List<GasketResource> list) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                PreloadResource imageDownloader = new PreloadImageResource();
                PreloadResource videoDownloader = new PreloadVideoResource();
                PreloadResource albumDownloader = new PreloadAlbumResource();
                // Each resource goes to the preloader for its type; a type that matches none of
                // the three is not preloaded but still enters the list.
                for (GasketResource resource : list) {
                    int type = resource.getType();
                    if (C.Res.isImage(type)) {
                        imageDownloader.preloadResource(resource);
                    } else if (C.Res.isVideo(type)) {
                        videoDownloader.preloadResource(resource);
                    } else if (C.Res.isAlbum(type)) {
                        albumDownloader.preloadResource(resource);
                    }
                }
                // The list passed in is non-empty, so getAllSortedResource returns a list rather
                // than null.
                synchronized (resourceList) {
                    resourceList.clear();
                    resourceList.addAll(getAllSortedResource(list));
                }
                //更新环境变量缓存
                EnvironmentsProvider.insertGlobalSetting(GASKET_KEY, resourceList);
            }
        });

    }

    private void fetchResources(final Result<List<GasketResource>> result) {
        final String cName = "fetchSpacer";
        XulDataService.obtainDataService()
                .query("com.dalnorix.plugin.test.ArrangeFilmProvider")
                .where(DataProvider.DK_TYPE)
                .is(cName)
                .exec(new XulDataCallback() {

                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        super.onResult(clause, code, data);
                        if (data == null) {
                            result.onResult(null);
                            return;
                        }
                        List<GasketResource> list = new ArrayList<>();
                        // A data node with no children means the provider has no gaskets, which is
                        // reported as an empty list rather than null.
                        if (!data.hasChild()) {
                            result.onResult(list);
                            return;
                        }
                        for (XulDataNode node = data.getFirstChild(); node != null; node = node.getNext()) {
                            String contentType = node.getAttributeValue("contentType");
                            String contentId = node.getAttributeValue("contentId");
                            String contentDuration = node.getAttributeValue("contentDuration");
                            // A missing or unparsable sequence becomes -1.0, which sorts ahead of
                            // any non-negative sequence.
                            float seq = XulUtils.tryParseFloat(node.getAttributeValue("sequence"), -1.0F);
                            GasketResource resource = new GasketResource();
                            resource.setType(XulUtils.tryParseInt(contentType));
                            resource.setDuration(contentDuration);
                            resource.setcId(contentId);
                            resource.setSeq(seq);
                            list.add(resource);
                        }
                        result.onResult(list);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        super.onError(clause, code);
                        result.onResult(null);
                    }
                });

    }

    public GasketResource getGasketResource() {
        synchronized (resourceList) {
            if (resourceList == null || resourceList.isEmpty()) {
                return null;
            }
            int size = resourceList.size();
            // Wraps around: with three resources, calls return items 0, 1, 2, then 0 again; the
            // check also covers a list that shrank after a reload.
            if (index >= size) {
                index = 0;
            }
            GasketResource result = resourceList.get(index);
            index++;
            return result;
        }
    }

    private interface Result<T> {
        void onResult(T result);
    }

    /**
     * Replaces each resource with its contents when it has any and keeps it as is otherwise, then
     * sorts ascending by sequence; returns null for null or empty input.
     */
    public List<GasketResource> getAllSortedResource(List<GasketResource> gasketResources) {
        if (gasketResources == null || gasketResources.isEmpty()) {
            return null;
        }
        List<GasketResource> result = new ArrayList<>();
        for (GasketResource gasketResource : gasketResources) {
            List<GasketResource> list = gasketResource.getContents();
            // getContents must return a non-null list here, and an empty list marks a standalone
            // resource.
            if (list.isEmpty()) {
                result.add(gasketResource);
                continue;
            }
            result.addAll(list);
        }
        Collections.sort(result, new Comparator<GasketResource>() {
            @Override
            public int compare(GasketResource a, GasketResource b) {
                float aS = a.getSeq();
                float bS = b.getSeq();
                // Equal sequences compare as 0, and Collections.sort is stable, so sequences 2,
                // -1, 2 become -1, 2, 2 with the two 2s kept in server order.
                return aS < bS ? -1 : aS == bS ? 0 : 1;
            }
        });
        return result;
    }
}
