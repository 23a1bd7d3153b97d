/*
 * Plays a slideshow schedule. playSchedule reads the animation, the content list, the interval in
 * seconds and the start time from the JSON. It resolves each content entry to a cached URL through
 * ScheduleContentManager, binds the URLs as images and starts a Timer that switches the image
 * every interval. The first index and the first delay are aligned to the schedule's start time.
 * The timer thread only posts changeRun, so the switching itself runs on the main looper. pause
 * sets a flag that changeRun checks, stop only pauses, and destroy cancels the timer and drops the
 * callback.
 */
package com.dalnorix.plugin.ppfullscreen.content;

import com.dalnorix.evs.render.animation.BaseAnimation;
import com.dalnorix.evs.render.animation.alpha.AnimateAlphaToAppear;
import com.dalnorix.evs.render.animation.alpha.AnimateAlphaToDisappear;
import com.dalnorix.evs.render.animation.scale.AnimateScaleToAppear;
import com.dalnorix.evs.render.animation.scroll.AnimateScrollToAppear;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleContentManager;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleResource;
import com.dalnorix.plugin.ppfullscreen.ImageSwitchWrapper;
import com.dalnorix.plugins.app.PluginApplication;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageRender implements ScheduleRender {
    private static final String TAG = "FullScreenMode.ImageRender";
    private XulView imageView;
    private ImageSwitchWrapper wrapper;
    private XulRenderContext renderContext;
    //数据回调接口
    private RenderCallback callback;
    /**
     * Timer and task are replaced on each startPlay and cancelled by removeScheduleTask. A
     * cancelled java.util.Timer cannot be scheduled again, so a new one is made each time.
     */
    private Timer timer;
    private TimerTask task;
    /**
     * The flag is checked only when a tick runs, so ticks during a pause are skipped rather than
     * queued, and the timer keeps its phase.
     */
    private boolean paused;

    public void runOnUiThread(Runnable runnable) {
        PluginApplication.getAppInstance().postToMainLooper(runnable);
    }
    /**
     * Runs on the main thread for each timer tick. It does nothing when paused, after destroy has
     * cleared the callback, or with one image or none. Otherwise it advances the wrapper and
     * reports the new index.
     */
    Runnable changeRun = new Runnable() {
        @Override
        public void run() {
            if (paused || callback == null) {
                return;
            }
            if (wrapper.getSize() <= 1) {
                return;
            }
            wrapper.switchImage();
            callback.onChange(wrapper.getCurrentIndex(), "");
        }
    };

    @Override
    public void playSchedule(JSONObject scheduleContent, RenderCallback callback) {
        // The callback is stored before parsing because both the no-content error and later index
        // changes are reported through it.
        this.callback = callback;

        onGetScheduleContent(scheduleContent);
    }

    @Override
    public void setView(Object renderView, Object player) {
        imageView = (XulView) renderView;
        wrapper = (ImageSwitchWrapper) player;
    }

    @Override
    public void setRenderContext(XulRenderContext context) {
        this.renderContext = context;
    }

    @Override
    public void pause(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void stop() {
        // Stopping only pauses: the timer keeps firing and its ticks are ignored until
        // pause(false). Only destroy cancels the timer.
        pause(true);
    }

    @Override
    public void destroy() {
        // A changeRun that was already posted still returns early, because the callback is null by
        // then.
        removeScheduleTask();
        this.callback = null;
    }

    @Override
    public void onPlayGasketEnd() {

    }

    /**
     * 根据schedule数据内容组织view, 并播放
     *
     * @param schedule
     */
    private void onGetScheduleContent(final JSONObject schedule) {
        String anim = schedule.optString("anim");
        // The animation is set before the content check, so it is applied even when the schedule
        // is rejected for having no contents.
        applyAnim(anim);

        JSONArray contents = schedule.optJSONArray("contents");
        if (contents == null || contents.length() <= 0) {
            callback.onError(E.NO_CONTENT, "没有数据。");
            return;
        }

        // optLong yields 0 for a missing key. With an interval of 0 the images are still bound,
        // but startPlay starts no timer.
        final long interval = schedule.optLong("interval");
        final long startTime = schedule.optLong("start_time");


        fetchScheduleContent(contents, startTime, interval);
    }

    private void applyAnim(String anim) {
        // Every mode fades the outgoing image out; only the incoming animation varies. Mosaic,
        // unknown names and empty names all fall back to the alpha fade-in.
        BaseAnimation out = new AnimateAlphaToDisappear();
        BaseAnimation in = null;
        if ("alpha".equals(anim)) {
            in = new AnimateAlphaToAppear();
        } else if ("scale".equals(anim)) {
            in = new AnimateScaleToAppear();
        } else if ("mosaic".equals(anim)) {
            //TODO:瓷片动画
            in = new AnimateAlphaToAppear();
        } else if ("scroll".equals(anim)) {
            in = new AnimateScrollToAppear();
        } else {
            in = new AnimateAlphaToAppear();
        }
        wrapper.setImageAnim(in, out);
    }

    /**
     * 请求节目缓存路径, 并组织view
     *
     * @param contents
     * @param startTime
     * @param interval
     */
    private void fetchScheduleContent(JSONArray contents, final long startTime, final long interval) {
        List<ScheduleResource> resources = new ArrayList<>();
        for (int i = 0; i < contents.length(); i++) {
            String resource = contents.optString(i);
            // Entries are read with optString, so an entry that is a JSON object reaches
            // ScheduleResource.parse as its JSON text.
            ScheduleResource sResource = ScheduleResource.parse(resource);
            resources.add(sResource);
        }

        // The result may arrive later, so startTime and interval are captured for the timing math.
        // The URL list keeps the order of contents.
        ScheduleContentManager.INSTANCE.getPath(resources, new ScheduleContentManager.Callback<Void>() {
            @Override
            public void onResult(Void data) {
                // getPath has set each resource's url.
                List<String> result = new ArrayList<>();
                for (ScheduleResource resource : resources) {
                    result.add(resource.url);
                }
                attachContentToView(result, startTime, interval);
            }
        });
    }

    /**
     * 关联view和数据
     *
     * @param paths
     * @param startTime
     * @param interval
     */
    private void attachContentToView(List<String> paths, final long startTime, final long interval) {
        final XulDataNode result = buildBindingData(paths);

        // buildBindingData adds one item per path, so this branch is taken only for a null or
        // empty path list.
        if (!result.hasChild()) {
            callback.onError(E.NO_CONTENT, "没有数据。");
            return;
        }

        // Refreshing the binding and starting the timer both touch views, so they run on the main
        // looper. The images are bound before startPlay sets the current index.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderContext.refreshBinding("images", result);
                //设置播放定时器
                startPlay(startTime, interval);

            }
        });


    }

    private XulDataNode buildBindingData(List<String> paths) {
        XulDataNode result = XulDataNode.obtainDataNode("images");
        if (paths != null && !paths.isEmpty()) {
            for (String path : paths) {
                XulDataNode image = result.appendChild("item");
                image.appendChild("image", path);
            }
        }
        return result;
    }


    /**
     * 开始播放, 定时调整每张图片的展示位置
     *
     * @param startTime
     * @param interval
     */
    private void startPlay(long startTime, long interval) {
        // The interval is in seconds. With zero or a negative value the first image stays up, and
        // only a log line is written.
        if (interval <= 0) {
            XulLog.e(TAG, "interval ---> " + interval);
            return;
        }

        long intervalMS = TimeUnit.SECONDS.toMillis(interval);
        //设置播放定时器
        long delay;
        long current = XulTime.currentTimeMillis();
        long delta = current - startTime;
        // With intervalMS 10000 and a start 23000 ms ago, the index is 2 and the first switch
        // comes after 7000 ms.
        if (delta >= intervalMS) {
            delay = intervalMS - delta % intervalMS;
            int index = (int) (delta / intervalMS);
            XulLog.d(TAG, String.format(" > 2s   delay : %s   index : %s", delay, index));
            wrapper.setCurrentIndex(index);
        } else if (delta > 0 && intervalMS > delta) {
            delay = intervalMS - delta;
            XulLog.d(TAG, String.format(" < 2s   delay : %s   index : %s", delay, 0));
        } else {
            // A start time that is now or in the future (delta <= 0) waits one full interval from
            // now.
            delay = intervalMS;
        }

        prepareTimer();
        // Fixed-rate scheduling keeps later ticks on a grid anchored at the first switch, instead
        // of drifting with each tick's run time.
        timer.scheduleAtFixedRate(task, delay, intervalMS);
    }

    private TimerTask getTimerTask() {
        // Each tick only hops to the main looper; the Timer thread never touches the wrapper.
        return new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(changeRun);
            }
        };
    }

    private void prepareTimer() {
        // Cancels any previous timer, so replaying a schedule does not leave two timers switching
        // images.
        removeScheduleTask();
        timer = new Timer();
        task = getTimerTask();
    }

    private void removeScheduleTask() {
        // purge drops cancelled tasks from the timer's queue. The task is also cancelled on its
        // own, so the kept reference stays inert.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        if (task != null) {
            task.cancel();
        }
    }

}
