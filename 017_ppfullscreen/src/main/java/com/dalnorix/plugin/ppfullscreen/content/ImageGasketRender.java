/*
 * Shows an image gasket. It looks up the cached URL for the resource's content id and wraps it in
 * a one-item images/item/image data tree. It then hands that tree to the image switcher on the
 * main looper. setView must run before playSchedule, because playSchedule uses the wrapper that
 * setView stores.
 */
package com.dalnorix.plugin.ppfullscreen.content;

import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResource;
import com.dalnorix.evs.schedulingcontrol.gaskets.cache.GasketImagesCache;
import com.dalnorix.plugin.ppfullscreen.ImageSwitchWrapper;
import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulLog;

public class ImageGasketRender implements GasketRender {

    public static final String TAG = "ImageGasketRender";
    private XulView imageView;
    private ImageSwitchWrapper wrapper;

    @Override
    public void playSchedule(GasketResource gasketResource, RenderCallback callback) {
        XulLog.d(TAG, "展示图片垫片");

        String id = gasketResource.getcId();
        String url = GasketImagesCache.findUrl(id);

        // This is the same images → item → image shape that ImageRender builds for a schedule,
        // here with a single item.
        final XulDataNode result = XulDataNode.obtainDataNode("images");
        result.appendChild("item").appendChild("image", url);
        // The wrapper is changed only from the main thread, so the update is posted rather than
        // run on the calling thread.
        PluginApplication.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {

                wrapper.updateBindingData(result);
            }
        });
    }

    @Override
    public void setView(Object renderView, Object player) {
        imageView = (XulView) renderView;
        wrapper = (ImageSwitchWrapper) player;
    }

    @Override
    public void setRenderContext(XulRenderContext context) {

    }

    @Override
    public void stop() {

    }

}
