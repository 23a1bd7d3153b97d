/*
 * Contract for schedule players. After setView and setRenderContext, playSchedule starts a JSON
 * schedule and reports errors, index changes, loading state and gasket requests through
 * RenderCallback.
 */
package com.dalnorix.plugin.ppfullscreen.content;

import com.dalnorix.xul.XulRenderContext;

import org.json.JSONObject;

public interface ScheduleRender {
    void playSchedule(JSONObject schedule, RenderCallback callback);

    void setView(Object renderView, Object scheduleView);

    void setRenderContext(XulRenderContext context);

    void pause(boolean paused);

    void stop();

    void destroy();

    void onPlayGasketEnd();

    /**
     * 节目播放器回调接口
     */
    interface RenderCallback {

        void onError(int errCode, String msg);

        void onChange(int index, String msg);

        void onLoading(boolean prepared);

        void playGasket(ScheduleRender scheduleRender, long s);
    }

    class E {
        /**
         * 没有节目内容
         */
        public static final int NO_CONTENT = -1;
    }
}
