/*
 * Drives the full-screen playback page. A JSON schedule, received at launch or through onNewData,
 * selects a video or an image render by its type, and the matching surface is shown while the
 * other is hidden. A main-looper timer on the schedule's end_time calls the page's onFinished
 * method. When the active render asks for gasket content, gasket resources loop on the same
 * surfaces until the requested end time, when GasketEndRun stops them and hands control back to
 * that render. The stopGasketRender flag makes stale gasket callbacks return early, and
 * xulOnDestroy removes the pending timers.
 */
package com.dalnorix.plugin.ppfullscreen;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalnorix.evs.App;
import com.dalnorix.evs.business.C;
import com.dalnorix.evs.debug.Version;
import com.dalnorix.evs.provider.ArrangeFilmProvider;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.schedulingcontrol.Event;
import com.dalnorix.evs.schedulingcontrol.base.ControlFacade;
import com.dalnorix.evs.schedulingcontrol.base.PpBaseBehavior;
import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResource;
import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResourceManager;
import com.dalnorix.evs.schedulingcontrol.gaskets.cache.GasketVideosCache;
import com.dalnorix.evs.utils.player.core.impl.ProxyPlayer;
import com.dalnorix.evs.utils.player.core.impl.XulAndroidPlayer;
import com.dalnorix.plugin.ppfullscreen.content.GasketRender;
import com.dalnorix.plugin.ppfullscreen.content.ImageGasketRender;
import com.dalnorix.plugin.ppfullscreen.content.ImageRender;
import com.dalnorix.plugin.ppfullscreen.content.ScheduleRender;
import com.dalnorix.plugin.ppfullscreen.content.VideoGasketRender;
import com.dalnorix.plugin.ppfullscreen.content.VideoRender;
import com.dalnorix.plugins.app.dialog.DialogIntercept;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaAndImagePlayerBehavior extends PpBaseBehavior implements DialogIntercept {
    public static final String PAGE_ID = "page_full_screen_player";
    public static final String NAME = "com.dalnorix.plugins.demo.plugin.ppfullscreen.MediaAndImagePlayerBehavior";
    public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/ppfullscreen/xul_fullscreen_page.xml";
    public static final String TAG = "MediaAndImagePlayerBehavior";
    private static final String TAG_GASKET = "DebugGasketResource";
    private ScheduleRender render;
    private View mPlayerView;
    private XulView loadingArea;
    private XulView timeArea;
    private ProxyPlayer mPlayer;
    private XulView tipView;
    private XulView tipText;
    /**
     * Today's timestamp at the last offline-notice check. Because it is static, every instance
     * shares it, so the offline tip is evaluated once per day for the life of the process.
     */
    private static long today;
    /**
     * Shared by the debug clock and gasket logging; onTimeChanged sets its time zone to the device
     * default on every tick.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
    /**
     * Raw original value from the latest params; getOfflineTips compares it with today's timestamp
     * to name the day whose content is playing.
     */
    private String original;
    /**
     * Render for the gasket currently playing; each loop step stops it and replaces it.
     */
    private GasketRender gasketRender;
    private XulView imageContainer;
    private XulView imageShower;
    private ImageSwitchWrapper switchWrapper;

    public MediaAndImagePlayerBehavior(XulPresenter xulPresenter, BasePlugin attachedPlugin,
                                       ControlFacade controlFacade) {
        super(xulPresenter, attachedPlugin, controlFacade);
    }

    @Override
    public View initRenderContextView(View renderContextView) {
        // renderContextView is added to fill the layout, since -1 is MATCH_PARENT for both width
        // and height. It goes onto the same root the player view was created on.
        RelativeLayout view = new RelativeLayout(_presenter.xulGetContext());
        view.setGravity(13);

        mPlayerView = createPlayer(view);
        view.addView(renderContextView, -1, -1);

        return view;
    }

    /**
     * Wraps an XulAndroidPlayer in a ProxyPlayer. The player and its view serve both schedule
     * videos and gasket videos.
     */
    protected View createPlayer(ViewGroup root) {
        mPlayer = new ProxyPlayer(new XulAndroidPlayer(true, true));
        View v = mPlayer.init(_presenter.xulGetContext(), root);
        return v;
    }

    @Override
    public void xulOnRenderIsReady() {
        initViews();
        timeArea = findViewById("time_area");
        loadingArea = findViewById("loading_area");
        super.xulOnRenderIsReady();
    }

    private void setMediaPlayerVisibility(boolean show) {
        mPlayerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setImagePlayerVisibility(boolean show) {
        // Cached drawables are dropped only when the image container is being hidden. resetRender
        // is needed for the new display style to take effect.
        if (show == false && switchWrapper != null) {
            switchWrapper.clearCacheDrawable();
        }

        imageContainer.setStyle("display", show ? "block" : "none");
        imageContainer.resetRender();
    }

    @Override
    protected void appOnStartUp(boolean isFirstLaunch) {
        super.appOnStartUp(isFirstLaunch);
        // Launch params, when present, take the same preHandleParams path as later updates.
        LaunchParam launchParam = getLaunchParam();
        if (launchParam != null) {
            preHandleParams(launchParam.params);
        }
    }

    private void initViews() {
        imageContainer = findViewById("image_display_container");
        imageShower = findViewById("image_shower_id");
        // switchWrapper stays null when image_shower_id is absent or lacks an image-switch render;
        // setImagePlayerVisibility checks it before clearing caches.
        switchWrapper = ImageSwitchWrapper.fromXulView(imageShower);
        tipView = findViewById("tip_view");
        tipText = findViewById("offline-mode-tip");
    }

    @Override
    public boolean onNewData(String params) {
        XulLog.d(TAG, "onNewData " + params);
        // Setting the flag before anything else makes any pending GasketEndRun, gasket retry or
        // loop step return early. The next playGasket request clears it again. Reports true even
        // when the params are then rejected.
        stopGasketRender = true;
        preHandleParams(params);
        return true;
    }

    /**
     * Returns false for empty params without touching current playback. Otherwise it stops both
     * the schedule render and the gasket render before parsing, so invalid JSON or an unknown type
     * leaves nothing playing and returns false.
     */
    private boolean preHandleParams(String params) {
        if (TextUtils.isEmpty(params)) return false;
        if (render != null) {
            render.stop();
        }
        if (gasketRender != null) {
            gasketRender.stop();
        }

        try {
            JSONObject jsonObject = new JSONObject(params);

            int type = XulUtils.tryParseInt(jsonObject.optString("type"));
            // A missing end_time yields -1, which scheduleEndCurrentData treats as already past:
            // the previous end timer is removed and no new one is posted.
            long endTime = jsonObject.optLong("end_time", -1);
            original = jsonObject.optString("original");

            // The end timer is replaced before the type check, so an unknown type still cancels
            // the previous schedule's end.
            scheduleEndCurrentData(endTime);

            // Types 1 and 2 both use the video render on the native player view; 0 uses the image
            // render on the XUL switcher; any other type clears render and returns false.
            switch (type) {
                case 1:
                case 2:
                    setMediaPlayerVisibility(true);
                    setImagePlayerVisibility(false);
                    render = new VideoRender();
                    render.setView(mPlayerView, mPlayer);
                    break;
                case 0:
                    setImagePlayerVisibility(true);
                    setMediaPlayerVisibility(false);
                    render = new ImageRender();
                    render.setView(imageShower, switchWrapper);
                    break;
                default:
                    render = null;
                    return false;
            }

            render.setRenderContext(_xulRenderContext);

            // Links render events to the page. Index changes become progress events, errors go to
            // onError, loading toggles the loading label, and a gasket request starts the gasket
            // loop for that render up to its end time.
            render.playSchedule(jsonObject, new ScheduleRender.RenderCallback() {

                @Override
                public void onChange(int index, String path) {
                    MediaAndImagePlayerBehavior.this.onInfo(Event.createProgressEvent(index));
                }

                @Override
                public void onError(int what, String msg) {
                    MediaAndImagePlayerBehavior.this.onError();
                }

                @Override
                public void onLoading(boolean show) {
                    // The label shows a loading message while show is true and is emptied
                    // otherwise.
                    String text = show ? "正在加载..." : "";
                    loadingArea.setAttr(XulPropNameCache.TagId.TEXT, text);
                    loadingArea.resetRender();
                }

                @Override
                public void playGasket(ScheduleRender render, long endTime) {
                    XulLog.d(TAG_GASKET, "Play gasket, end time is " + formatter.format(new Date(endTime)));
                    try2DisplayGasketNotice();
                    // Cleared here because onNewData and xulOnDestroy set it; while it stays set,
                    // loopPlayGasket and GasketEndRun return at once.
                    stopGasketRender = false;
                    playGasketResource(render, endTime);
                }
            });
            try2DisplayNotice();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void xulOnDestroy() {
        // Pending hide, end, gasket-end and onFinished timers are removed and the stop flag is set
        // before the renders and the player are released. The flag makes an untracked video-gasket
        // retry that is still queued return early.
        super.xulOnDestroy();
        removeScheduleTask();
        removeGasketEndRunnable();
        App.getAppInstance().removeMainLooperCallBack(onFinished);
        onFinished = null;
        stopGasketRender = true;
        if (render != null) {
            render.destroy();
            render = null;
            XulLog.d(TAG, "destroy render .");
        }

        if (mPlayer != null) {
            mPlayer.destroy();
            mPlayer.setEventListener(null);
            mPlayer = null;
            XulLog.d(TAG, "release android media player .");
        }

        if (gasketRender != null) {
            gasketRender.stop();
            gasketRender = null;
            XulLog.d(TAG_GASKET, "destroy gasket render .");
        }
    }

    /**
     * Always removes the previous end timer first, so at most one is pending. For example, an
     * end_time 60,000 ms ahead posts endRunnable with a 60,000 ms delay, while an end_time already
     * past only logs an error.
     */
    private void scheduleEndCurrentData(long endTime) {
        App.getAppInstance().removeMainLooperCallBack(endRunnable);
        long currentTimeMillis = XulTime.currentTimeMillis();
        if (endTime < currentTimeMillis) {
            XulLog.e(TAG, "The end time is illegal");
            return;
        }
        App.getAppInstance().postDelayToMainLooper(endRunnable, endTime - currentTimeMillis);
    }

    /**
     * Calls the page's onFinished method, not the onFinished Runnable field declared further down.
     */
    private Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            onFinished();
        }
    };

    /**
     * Hides the notice bar; posted 30 s after an offline or gasket notice is shown.
     */
    private Runnable hide = new Runnable() {
        @Override
        public void run() {
            if (tipView != null) {
                tipView.addClass("hide");
                tipView.resetRender();
            }
        }
    };

    @Override
    public boolean xulOnBackPressed() {
        return true;
    }

    /**
     * pause(true) here and pause(false) in resume act on the current render; with no render both
     * do nothing.
     */
    public void pause() {
        XulLog.d(TAG, "ScheduleBehavior.pause");
        if (render != null) {
            render.pause(true);
        }
    }

    public void resume() {
        XulLog.d(TAG, "ScheduleBehavior.resume");
        if (render != null) {
            render.pause(false);
        }
    }

    /**
     * Removes only the end timer before finishing the page; the render is destroyed after finish()
     * returns.
     */
    public void stop() {
        XulLog.d(TAG, "ScheduleBehavior.stop");
        App.getAppInstance().removeMainLooperCallBack(endRunnable);
        finish();
        if (render != null) {
            render.destroy();
            render = null;
        }
    }

    /**
     * Registers a factory under NAME, so each page instance is created with the given plugin and
     * facade.
     */
    public static void register(final BasePlugin plugin, final ControlFacade facade) {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {

            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new MediaAndImagePlayerBehavior(xulPresenter, plugin, facade);
            }

            @SuppressWarnings("rawtypes")
            @Override
            public Class getBehaviorClass() {
                return MediaAndImagePlayerBehavior.class;
            }
        });
    }

    @XulSubscriber(tag = 49153)
    private void onTimeChanged(Object obj) {
        // The clock is drawn only in non-release builds, and only after time_area has been found.
        if (timeArea == null) return;
        if (!Version.isRelease()) {
            formatter.setTimeZone(TimeZone.getDefault());
            String format = formatter.format(new Date(XulTime.currentTimeMillis()));
            timeArea.setAttr(XulPropNameCache.TagId.TEXT, format);
            timeArea.resetRender();
        }
    }

    @Override
    public String[] getInterceptLabel() {
        return new String[]{"disconnect"};
    }

    /**
     * Compares original with today's timestamp to pick the offline message. With today at T, an
     * original of T gives the cached-content message, T − 86,400,000 gives the yesterday message,
     * and T − 172,800,000 gives a message naming original's month and day. An empty original
     * yields an empty string.
     */
    private String getOfflineTips() {
        String tips;
        if (TextUtils.isEmpty(original)) {
            tips = "";
        } else {
            long timestamp = XulUtils.tryParseLong(original);
            long todayTimestamp = ArrangeFilmProvider.getTodayTimestamp();
            if (timestamp == todayTimestamp) {
                tips = "当前网络已断开，正在播放缓存的内容";
            } else {
                long value = todayTimestamp - timestamp;
                if (value == TimeUnit.DAYS.toMillis(1)) {
                    tips = "当前网络已断开，正在播放昨天的内容";
                } else {
                    String text = format.format(timestamp);
                    tips = String.format("当前网络已断开，正在播放%s的内容", text);
                }
            }
        }
        return tips;
    }


    /**
     * Online, the notice bar is hidden. Offline, it is revisited only when the day differs from
     * the static today field: an empty tip hides the bar, otherwise the tip is shown and hidden
     * again after 30 s. Later calls on the same day leave the bar as it is.
     */
    private void try2DisplayNotice() {
        if (!ControllerCenter.INSTANCE.isOfflineMode()) {
            tipView.addClass("hide");
            tipView.resetRender();
        } else {
            long todayTimestamp = ArrangeFilmProvider.getTodayTimestamp();
            if (today != todayTimestamp) {
                today = todayTimestamp;
                String offlineTips = getOfflineTips();
                if (TextUtils.isEmpty(offlineTips)) {
                    tipView.addClass("hide");
                    tipView.resetRender();
                } else {
                    tipText.setAttr(XulPropNameCache.TagId.TEXT, offlineTips);
                    tipText.resetRender();
                    tipView.removeClass("hide");
                    tipView.resetRender();
                    runOnUiThreadDelay(hide, TimeUnit.SECONDS.toMillis(30));
                }
            }
        }
    }

    /**
     * Advances to the next gasket. It is posted 10 s after an image gasket starts, or 1 s later
     * when a resource cannot be played, and removed whenever the loop restarts, so at most one is
     * pending.
     */
    Runnable onFinished = new Runnable() {
        @Override
        public void run() {
            loopPlayGasket();
        }
    };

    /**
     * Shows the gasket message regardless of network state, replacing any offline tip, and hides
     * it after 30 s.
     */
    private void try2DisplayGasketNotice() {
        XulLog.d(TAG_GASKET, "Display gasket notice .");
        tipText.setAttr(XulPropNameCache.TagId.TEXT, "正在播放垫片内容");
        tipText.resetRender();
        tipView.removeClass("hide");
        tipView.resetRender();
        runOnUiThreadDelay(hide, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Pending end of the current gasket period; postEndRunnable removes the previous one before
     * creating a new one, so at most one exists.
     */
    private GasketEndRun gasketEndRun = null;
    /**
     * True when gasket playback must not continue; GasketEndRun and loopPlayGasket both check it
     * before acting.
     */
    private boolean stopGasketRender = false;

    private void removeScheduleTask() {
        App.getAppInstance().removeMainLooperCallBack(hide);
        App.getAppInstance().removeMainLooperCallBack(endRunnable);
    }

    /**
     * Runs the end step synchronously when the end time is 500 ms away or less, including times
     * already past; otherwise it is delayed. For example, an end 5,000 ms ahead is posted with a
     * 5,000 ms delay.
     */
    private void postEndRunnable(ScheduleRender render, long time) {
        removeGasketEndRunnable();
        gasketEndRun = new GasketEndRun(render);
        long delay = time - XulTime.currentTimeMillis();
        if (delay <= 500) {
            gasketEndRun.run();
        } else {
            App.getAppInstance().postDelayToMainLooper(gasketEndRun, delay);
        }
    }

    private void removeGasketEndRunnable() {
        if (gasketEndRun != null) {
            XulLog.d(TAG_GASKET, "remove gasket end runnable .");
            App.getAppInstance().removeMainLooperCallBack(gasketEndRun);
            gasketEndRun = null;
        }
    }

    /**
     * Ends a gasket period for the render that requested it. It cancels the next loop step, hides
     * the notice, stops the gasket render, calls onPlayGasketEnd and restores that render's
     * surface.
     */
    private class GasketEndRun implements Runnable {

        private ScheduleRender render;

        public GasketEndRun(ScheduleRender render) {
            this.render = render;
        }

        @Override
        public void run() {
            // The flag is set once onNewData or destroy has replaced or released the render that
            // asked for the gasket.
            if (stopGasketRender) {
                XulLog.d(TAG_GASKET, "GasketEndRun intercept.");
                return;
            }
            XulLog.d(TAG_GASKET, "GasketEndRun need stop.");
            App.getAppInstance().removeMainLooperCallBack(onFinished);
            if (tipView != null) {
                tipView.addClass("hide");
                tipView.resetRender();
            }

            if (gasketRender != null)
                gasketRender.stop();

            if (render != null) {
                render.onPlayGasketEnd();
            }

            // 恢复原播放界面的显示
            if (render instanceof VideoRender) {
                setMediaPlayerVisibility(true);
                setImagePlayerVisibility(false);
            } else if (render instanceof ImageRender) {
                setMediaPlayerVisibility(false);
                setImagePlayerVisibility(true);
            }
        }
    }

    /**
     * The end step is scheduled before the first gasket starts, so the period ends on time even
     * when the manager has no gasket resource.
     */
    private void playGasketResource(ScheduleRender render, long endTime) {
        postEndRunnable(render, endTime);
        loopPlayGasket();
    }

    /**
     * Each step removes a pending onFinished and stops the previous gasket render before starting
     * the manager's next resource. Images are tried before videos. If neither plays, for example a
     * video with no cached file, the step is retried after 1 s. With no resource at all, the loop
     * stops without retrying.
     */
    private void loopPlayGasket() {
        if (stopGasketRender == true) return;
        GasketResource gasketResource = GasketResourceManager.INSTANCE.getGasketResource();
        if (gasketResource == null) {
            XulLog.d(TAG_GASKET, "No gasket resource found.");
            return;
        }
        App.getAppInstance().removeMainLooperCallBack(onFinished);
        if (gasketRender != null)
            gasketRender.stop();
        int type = gasketResource.getType();
        if (C.Res.isImage(type) && playImageGasketResource(gasketResource)) {
            return;
        }
        if (C.Res.isVideo(type) && playVideoGasketResource(gasketResource)) {
            return;
        }
        App.getAppInstance().postDelayToMainLooper(onFinished, TimeUnit.SECONDS.toMillis(1));
    }

    private boolean playVideoGasketResource(GasketResource gasketResource) {
        // A video gasket plays only from a cached file; without one this returns false and
        // loopPlayGasket schedules its retry.
        File cache = GasketVideosCache.getFile(gasketResource.getcId());
        if (cache == null || C.Res.isVideo(gasketResource.getType()) == false)
            return false;
        setMediaPlayerVisibility(true);
        setImagePlayerVisibility(false);
        gasketRender = new VideoGasketRender();
        gasketRender.setView(mPlayerView, mPlayer);
        gasketRender.playSchedule(gasketResource, new GasketRender.RenderCallback() {
            @Override
            public void onError(int code) {
                XulLog.d(TAG_GASKET, "playVideoGasketResource onError " + code);
                // Errors retry the loop after 500 ms through a callback that is never removed, so
                // the stop flag is what halts it.
                runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        loopPlayGasket();
                    }
                }, 500);
            }

            @Override
            public void onFinished() {
                loopPlayGasket();
            }
        });
        return true;
    }

    /**
     * Image errors are only logged, so the 10 s onFinished timer posted below advances past a
     * failing image. Whichever of the render's onFinished or that timer fires first, the next loop
     * step removes the timer.
     */
    private boolean playImageGasketResource(GasketResource gasketResource) {
        if (C.Res.isImage(gasketResource.getType()) == false) {
            return false;
        }

        setImagePlayerVisibility(true);
        setMediaPlayerVisibility(false);

        gasketRender = new ImageGasketRender();
        gasketRender.setRenderContext(_xulRenderContext);
        gasketRender.setView(imageShower, switchWrapper);
        gasketRender.playSchedule(gasketResource, new GasketRender.RenderCallback() {
            @Override
            public void onError(int code) {
                XulLog.d(TAG_GASKET, "playImageGasketResource onError " + code);
            }

            @Override
            public void onFinished() {
                loopPlayGasket();
            }
        });

        App.getAppInstance().postDelayToMainLooper(onFinished, TimeUnit.SECONDS.toMillis(10));
        return true;
    }
}
