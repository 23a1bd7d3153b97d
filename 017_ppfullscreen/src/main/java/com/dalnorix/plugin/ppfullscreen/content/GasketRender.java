/*
 * Contract for gasket players: bind a view and player with setView, start a gasket resource with
 * playSchedule, hear of its end or failure through RenderCallback, and halt it with stop.
 */
package com.dalnorix.plugin.ppfullscreen.content;

import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResource;
import com.dalnorix.xul.XulRenderContext;

public interface GasketRender {
    void playSchedule(GasketResource gasketResource, RenderCallback callback);

    void setView(Object renderView, Object player);

    void setRenderContext(XulRenderContext context);

    void stop();

    interface RenderCallback {
        void onFinished();

        void onError(int errCode);
    }
}
