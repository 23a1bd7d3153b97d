/*
 * Plays a looping schedule of video and image items full screen, kept in step with the wall clock,
 * and switches to cached filler ("gasket") items when a scheduled item fails. Launch or new data
 * goes through preHandleParams, which fetches the playlist, arms the schedule-end timer and calls
 * preStart; preStart works out which item and offset the clock points to and starts it.
 * prepareNext then queues playNext for when the current item ends, so the loop runs on main-thread
 * handler timers. The two MultiPlayerCallback sets share one MultiPlayer and take turns. An
 * hourly-scale drift check in onTimeChanged restarts the loop when playback drifts from the
 * schedule.
 */
package com.dalnorix.plugin.ppfullscreen;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.PlayParams;
import com.dalnorix.data.acquisition.beanExternal.type.VideoType;
import com.dalnorix.evs.msg.CommonMessage;
import com.dalnorix.evs.provider.ArrangeFilmProvider;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.schedulingcontrol.base.ControlFacade;
import com.dalnorix.evs.schedulingcontrol.base.PpBaseBehavior;
import com.dalnorix.evs.schedulingcontrol.content.PlayerProxy;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleResource;
import com.dalnorix.evs.schedulingcontrol.eventnotice.PaiPianOperateMonitor;
import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResource;
import com.dalnorix.evs.schedulingcontrol.gaskets.GasketResourceManager;
import com.dalnorix.evs.schedulingcontrol.gaskets.cache.GasketImagesCache;
import com.dalnorix.evs.schedulingcontrol.gaskets.cache.GasketVideosCache;
import com.dalnorix.evs.utils.ObjUtil;
import com.dalnorix.evs.utils.player.core.XulMediaPlayer;
import com.dalnorix.evs.utils.player.core.impl.ProxyPlayer;
import com.dalnorix.evs.utils.player.core.impl.XulAndroidPlayer;
import com.dalnorix.plugin.ppfullscreen.multimedia.MultiPlayer;
import com.dalnorix.plugin.ppfullscreen.multimedia.MultiPlayerCallback;
import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.plugins.app.dialog.DialogCustomEvent;
import com.dalnorix.plugins.app.dialog.DialogIntercept;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.plugins.sdk.LaunchParam;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.CancellableRunnable;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiPlayerBehavior extends PpBaseBehavior implements DialogIntercept {
    private static final String TAG_GASKET = "DebugGasketResource";
    public static final String TAG = "MultiPlayerBehavior";
    public static final String NAME = "com.dalnorix.plugin.ppfullscreen.MultiPlayerBehavior";
    public static final String PAGE_ID = "page_full_screen_player";
    public static final String XUL_LAYOUT_FILE = "file:///.assets/plugin/ppfullscreen/xul_fullscreen_page.xml";
    /**
     * Shared by every instance; onTimeChanged sets the default time zone on it before each format.
     */
    private static final SimpleDateFormat FORMAT_YYYYMMDDHHMMSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Static, so the offline notice is shown at most once per value of today's timestamp in this
     * process, not once per page.
     */
    private static long today = 0L;
    private static final SimpleDateFormat FORMAT_MMDD = new SimpleDateFormat("MM月dd日");
    private ProxyPlayer mPlayer;
    private View mPlayerView;
    /**
     * The playlist in loop order. It is filled only by onPlaylist, and playIndex, preload and
     * getSeekPos all index into it.
     */
    private List<ScheduleResource> playList = new ArrayList<>();
    private long scdlStartTime;
    private long scheduleEndTime;
    private MultiPlayer multiPlayer;
    /**
     * Set by prepareNext to now minus the seek offset, so it is the clock time at which the
     * current item would have started had it played from zero.
     */
    private long playingStartTime;       // 当前视频按排期计算的起播时间
    /**
     * Reset on each new data set and after each two-hour drift check in onTimeChanged.
     */
    private long monitorStartTime;       // 播放时长校验的起始时间
    /**
     * Bound to the main looper, so every timer and runOnUiThread call in this class runs on the UI
     * thread. xulOnDestroy and reset clear it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int playIndex = 0;
    private XulView noContentHolder;

    public MultiPlayerBehavior(XulPresenter xulPresenter, BasePlugin attachedPlugin, ControlFacade controlFacade) {
        super(xulPresenter, attachedPlugin, controlFacade);
    }

    /**
     * Callback set used while the schedule plays. It forwards player events to the statistics and,
     * on error, moves to gasket playback.
     */
    private MultiPlayerCallback scheduleCallback = new MultiPlayerCallback() {
        @Override
        public void onError(MultiPlayer player, int cmdId, final String url) {
            super.onError(player, cmdId, url);
            XulLog.d(TAG, "play error.");
            reportPlay(CommonMessage.EVENT_REPORT_PLAYER_ERROR);
            onPlayScheduleResourceError();
            // Posted rather than called inline, so the switch to gasket playback happens on the
            // main thread after this callback returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playGasketResource();
                }
            });
        }

        @Override
        public void onBuffering(MultiPlayer player, boolean isBuffering) {
            super.onBuffering(player, isBuffering);
            noticeBuffering(isBuffering);
            reportPlay(isBuffering ? CommonMessage.EVENT_REPORT_PLAYER_START_BUFFER : CommonMessage.EVENT_REPORT_PLAYER_END_BUFFER);
        }

        @Override
        public void onPrepared(MultiPlayer player) {
            super.onPrepared(player);
            reportPlay(CommonMessage.EVENT_REPORT_PLAYER_END_PREPARE);
            reportPlay(CommonMessage.EVENT_REPORT_PLAYER_START_PLAY);
        }

        @Override
        public void onCompletion(MultiPlayer player) {
            super.onCompletion(player);
            XulLog.d(TAG, "play completion.");
            reportPlay(CommonMessage.EVENT_REPORT_PLAYER_COMPLETE);
        }

        @Override
        public void onVideoSizeChanged(XulMediaPlayer mp, int width, int height) {
            MultiPlayerBehavior.this.onVideoSizeChanged(width, height);
        }

        // Returns the item after playIndex and wraps to the first item; for example, with 3 items
        // and playIndex 2 it returns item 0. It returns null when the list is empty.
        @Override
        public ScheduleResource preload() {
            ScheduleResource nextResource = null;
            if (playList != null && !playList.isEmpty()) {
                int nextIndex = playIndex + 1;
                if (nextIndex >= playList.size()) {
                    nextIndex = 0;
                }
                nextResource = playList.get(nextIndex);
            }
            return nextResource;
        }
    };

    /**
     * Callback set used while gasket items play. On completion or error it plays the next gasket,
     * so gaskets loop until gasketCompletion fires.
     */
    private MultiPlayerCallback gasketCallback = new MultiPlayerCallback() {
        @Override
        public void onError(MultiPlayer player, int cmdId, final String url) {
            super.onError(player, cmdId, url);
            XulLog.d(TAG, "gasket play error.");
            // The 200 ms delay keeps a gasket that fails at once from retrying in a tight loop.
            runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    playNextGasketResource();
                }
            }, 200);
        }

        @Override
        public void onBuffering(MultiPlayer player, boolean isBuffering) {
            super.onBuffering(player, isBuffering);
            noticeBuffering(isBuffering);
        }

        @Override
        public void onCompletion(MultiPlayer player) {
            super.onCompletion(player);
            XulLog.d(TAG, "gasket play completion.");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playNextGasketResource();
                }
            });
        }

        @Override
        public void onVideoSizeChanged(XulMediaPlayer mp, int width, int height) {
            MultiPlayerBehavior.this.onVideoSizeChanged(width, height);
        }
    };

    /**
     * Posted by prepareNext at the end of the current item to move the loop on.
     */
    private Runnable prepareAction = new Runnable() {
        @Override
        public void run() {
            playNext();
        }
    };

    private Runnable completion = new Runnable() {
        @Override
        public void run() {
            onFinished();
        }
    };

    /**
     * Posted by playGasketResource for when the scheduled item that failed would have ended. It
     * hides the notice, restores the schedule callback and moves to the next item.
     */
    private Runnable gasketCompletion = new Runnable() {
        @Override
        public void run() {
            hideFloatLayer.run();
            // 切换回 schedule 播放
            switch2SchedulePlayer();
            playNext();
        }
    };

    private Runnable hideFloatLayer = new Runnable() {
        @Override
        public void run() {
            if (tipView != null) {
                tipView.addClass("hide");
                tipView.resetRender();
            }
        }
    };
    private String original;
    private String currentParams;

    /**
     * Fits the video to the page and keeps its aspect ratio. If the video is wider than 16:9 it is
     * fitted to the width, otherwise to the height. For example, 1920x800 (2.4) on a 1920x1080
     * page becomes 1920x800, and 1024x768 becomes 1440x1080.
     */
    private void onVideoSizeChanged(int width, int height) {
        float v = width * 1f / height;
        int toW = XulManager.getPageWidth();
        int toH = XulManager.getPageHeight();
        if (v > 16 / 9f) {
            toH = (int) (toW / v);
        } else {
            toW = (int) (toH * v);
        }
        XulLog.d(TAG, String.format("video size fix, %s x %s ---> %s x %s", width, height, toW, toH));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(toW, toH);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mPlayerView.setLayoutParams(layoutParams);
    }

    public View initRenderContextView(View renderContextView) {
        RelativeLayout viewRoot = new RelativeLayout(_presenter.xulGetContext());
        viewRoot.setGravity(RelativeLayout.CENTER_IN_PARENT);
        // 初始化 Player
        mPlayerView = createPlayer(viewRoot);
        // Added after the player layout, so the XUL render view is drawn above the video.
        viewRoot.addView(renderContextView, -1, -1);
        return viewRoot;
    }

    protected View createPlayer(ViewGroup parent) {
        mPlayer = new ProxyPlayer(new XulAndroidPlayer(true, true));
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        parent.addView(layout, -1, -1);
        View playerView = mPlayer.init(_presenter.xulGetContext(), layout);
        return playerView;
    }

    private XulView posterView;

    private XulView tipView;
    private XulView loadingArea;

    /**
     * Must run before any buffering, notice or no-content call, because those use these views
     * without null checks.
     */
    private void initViews() {
        posterView = findViewById("image_shower_id");
        tipView = findViewById("tip_view");
        tipText = findViewById("offline-mode-tip");
        timeArea = findViewById("time_area");
        loadingArea = findViewById("loading_area");
        noContentHolder = findViewById("no_content_holder");
    }

    /**
     * Shows a confirm dialog and always consumes the back key. The page finishes only when the
     * dialog reports event 100.
     */
    public boolean xulOnBackPressed() {
        dialog(1, "page_common_dialog")
                .extInfo(BaseDialogBehavior.buildErrorInfo(LanguageHelper.getText("ppfullscreen_exit_notice")))
                .onCustomEventListener(new DialogCustomEvent() {
                    public void call(int event, Object... objects) {
                        // 确认退出
                        if (event == 100) {
                            MultiPlayerBehavior.this.finish();
                            XulLog.d(TAG, "xulOnBackPressed()");
                            PaiPianOperateMonitor.getInstance().onKeyEvent(null);
                        }
                    }
                }).show();
        return true;
    }

    @Override
    protected void appOnStartUp(boolean isFirstTime) {
        super.appOnStartUp(isFirstTime);
        initViews();
        LaunchParam param = getLaunchParam();
        // With no launch parameters, no MultiPlayer is created and only the no-content holder is
        // shown.
        if (param == null) {
            // 若传入的参数为空，则展示空页。
            setNoContent(true);
        } else {
            setNoContent(false);
            multiPlayer = new MultiPlayer();
            multiPlayer.setMediaPlayer(mPlayerView, mPlayer);
            multiPlayer.setPosterView(posterView);
            preHandleParams(param.params);
            XulMessageCenter.buildMessage()
                    .setTag(65545)
                    .post();
        }
    }

    @Override
    public void xulOnDestroy() {
        // All pending timers are removed first, so no queued playNext or gasket switch can reach
        // the player after it is released below.
        handler.removeCallbacksAndMessages(null);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PLAYER_RELEASE).post();
        if (ObjUtil.notNull(multiPlayer)) {
            multiPlayer.release();
            multiPlayer = null;
        }
        if (ObjUtil.notNull(mPlayer)) {
            mPlayer.destroy();
            mPlayer = null;
        }
        XulMessageCenter.buildMessage()
                .setTag(65552)
                .post();
        super.xulOnDestroy();
    }

    @Override
    public boolean onNewData(String data) {
        XulLog.d(TAG, "onNewData " + data);
        preHandleParams(data);
        return true;
    }

    /**
     * Used both at launch and by onNewData. It drops all pending loop timers and puts the schedule
     * callback back in place before fetching, so a new data set replaces the old loop rather than
     * running beside it.
     */
    private void preHandleParams(String data) {
        currentParams = data;
        monitorStartTime = XulTime.currentTimeMillis();
        handler.removeCallbacks(gasketCompletion);
        handler.removeCallbacks(prepareAction);
        handler.removeCallbacks(completion);
        switch2SchedulePlayer();
        checkOfflineData(data);
        PlaylistBuilder builder = new PlaylistBuilder();
        builder.fetchPlaylist(data, new PlaylistBuilder.Callback() {
            @Override
            public void onGetEndTime(long transferStartTime) {
                // The fetch reports the time at which the whole schedule must end, and a timer is
                // armed to call onFinished then.
                postCompletion(transferStartTime);
            }

            @Override
            public void onPlaylist(List<ScheduleResource> playlist, long scdlStartTime) {
                // An empty or null playlist calls onError and shows the no-content holder;
                // playList keeps its previous entries in that case.
                if (playlist == null || playlist.isEmpty()) {
                    MultiPlayerBehavior.this.onError();
                    setNoContent(true);
                } else {
                    playList.clear();
                    playList.addAll(playlist);
                    MultiPlayerBehavior.this.scdlStartTime = scdlStartTime;
                    // 准备开始播放
                    preStart();
                }
            }
        });
    }

    /**
     * Starts the item the clock points to at its offset. The AtomicInteger works as an
     * out-parameter so getSeekPos can return both the index and the seek.
     */
    private void preStart() {
        AtomicInteger index = new AtomicInteger();
        final long seek = getSeekPos(playList, scdlStartTime, index);
        final ScheduleResource resource;
        playIndex = index.get();
        XulLog.d(TAG, String.format("index-> %s  seek -> %s", index, seek));
        resource = playList.get(playIndex);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // playable is replaced only inside the posted runnable, so reportPlay calls before
                // it runs still see the previous item.
                playable = new Playable(resource);
                noticeBuffering(false);
                if (!ObjUtil.isNull(multiPlayer)) {
                    multiPlayer.play(playable.open(), playable.getType(), playable.duration(), seek);
                    prepareNext(playable, seek);
                }
            }
        });
    }

    /**
     * One scheduled item, wrapped so it can be posted to the handler. playNext cancels the
     * previous Playable before it posts the next one.
     */
    private class Playable extends CancellableRunnable {

        private ScheduleResource resource;
        private long startTime;

        Playable(ScheduleResource resource) {
            startTime = XulTime.currentTimeMillis();
            this.resource = resource;
        }

        /**
         * Type "1" items are resolved to a local URL through PlayerProxy by id. Other types use
         * the resource's own URL, and a null resource gives an empty string.
         */
        private String getUrl() {
            return ObjUtil.isNull(resource)
                    ? ""
                    : "1".equals(resource.type)
                    ? PlayerProxy.getLocalUrl(resource.id)
                    : resource.url;
        }

        private String getType() {
            return ObjUtil.isNull(resource)
                    ? ""
                    : resource.type;
        }

        /**
         * The duration string is read as whole milliseconds and parsed with tryParseInt. A null
         * resource gives 0.
         */
        private long duration() {
            return ObjUtil.isNull(resource)
                    ? 0
                    : TimeUnit.MILLISECONDS.toMillis(XulUtils.tryParseInt(resource.duration));
        }

        public void doRun() {
            if (ObjUtil.isNull(multiPlayer)) {
                XulLog.e(TAG, "multiPlayer is null !!!");
            } else {
                noticeBuffering(false);
                multiPlayer.play(open(), getType(), duration(), 0);
            }
        }

        /**
         * The URL to play. For the statistics (DataCollect) the previous play action is released; a
         * video item is a new one: created, its URL looked up (the play API) and opened.
         */
        private String open() {
            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PLAYER_RELEASE).post();
            if (!"1".equals(getType())) {
                return getUrl();
            }
            // The play parameters are built inside getPlayParams, so current_position is read from
            // mPlayer whenever the receiver asks for it.
            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PLAY_ACTION_CREATE).setData(new IPlayData() {
                @Override
                public PlayParams getPlayParams() {
                    PlayParams params = new PlayParams();
                    params.page_id = PAGE_ID;
                    params.video_id = resource.id;
                    params.video_name = resource.name;
                    params.video_type = VideoType.vod;
                    params.current_position = ObjUtil.isNull(mPlayer) ? 0 : mPlayer.getCurrentPosition();
                    return params;
                }
            }).post();
            // The start and end reports bracket the URL lookup, so the statistics time just the
            // getUrl call.
            reportPlay(CommonMessage.EVENT_START_PLAY_API);
            String url = getUrl();
            reportPlay(CommonMessage.EVENT_END_PLAY_API);
            reportPlay(CommonMessage.EVENT_REPORT_PLAYER_START_PREPARE);
            return url;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return startTime + duration();
        }
    }

    /**
     * Maps the time since schedule start onto the looping playlist. For example, durations 30000,
     * 60000 and 20000 give 110000 in total, and 275000 ms elapsed gives 55000 into the loop.
     * Subtracting 30000 leaves 25000 (index 1), and subtracting 60000 would go negative, so the
     * result is index 1, seek 25000. Because seek is less than the total, the loop always stops
     * within the list.
     */
    private long getSeekPos(List<ScheduleResource> resources, long scdlStartTime, AtomicInteger index) {
        long seek = 0;
        int seekIndex = 0;
        long start2Now = XulTime.currentTimeMillis() - scdlStartTime;
        // 播放位置不到 1/2 秒，则不做 seek 处理.
        if (start2Now > 500) {
            long totalTimelen = getTotalTimelen(resources);
            // A zero total, such as every duration failing to parse to a positive number, leaves
            // index 0 and seek 0.
            if (totalTimelen > 0) {
                seek = start2Now % totalTimelen;
                for (ScheduleResource resource : resources) {
                    long playSpend = TimeUnit.MILLISECONDS.toMillis(XulUtils.tryParseLong(resource.duration));
                    seek -= playSpend;
                    if (seek < 0) {
                        seek += playSpend;
                        break;
                    } else {
                        seekIndex++;
                    }
                }
            }
        }
        index.set(seekIndex);
        return seek;
    }

    private long getTotalTimelen(List<ScheduleResource> resources) {
        long totalTimelen = 0;
        for (ScheduleResource resource : resources) {
            totalTimelen += TimeUnit.MILLISECONDS.toMillis(XulUtils.tryParseLong(resource.duration));
        }
        return totalTimelen;
    }

    /**
     * Queues the next item for the time left in this one; for example, a 60000 ms item started at
     * seek 25000 moves on after 35000 ms. Any earlier prepareAction is removed first, so only one
     * advance is ever pending.
     */
    private void prepareNext(Playable playable, final long seek) {
        playingStartTime = XulTime.currentTimeMillis() - seek;
        long leftTime = playable.duration() - seek;
        handler.removeCallbacks(prepareAction);
        runOnUiThreadDelay(prepareAction, leftTime);
    }

    private void postCompletion(long signalTime) {
        scheduleEndTime = signalTime;
        long now = XulTime.currentTimeMillis();
        long leftTime = signalTime - now;
        // A schedule end time already in the past finishes the page at once instead of posting a
        // timer.
        if (leftTime <= 0) {
            onFinished();
            XulLog.e(TAG, "Error, invalid task.");
        } else {
            handler.postDelayed(completion, leftTime);
        }
    }

    /**
     * Moves to the next item in the loop, wrapping from the last item to the first. It plays from
     * offset 0 and queues the following advance.
     */
    private void playNext() {
        if (ObjUtil.notNull(playable)) {
            playable.cancel();
        }
        playIndex++;
        if (playIndex >= playList.size()) {
            playIndex = 0;
        }
        ScheduleResource resource = playList.get(playIndex);
        playable = new Playable(resource);
        runOnUiThread(playable);
        prepareNext(playable, 0);
    }

    private Playable playable;

    /**
     * The gaskets fill the rest of the failed item's slot. Without a current item the wait is the
     * time to schedule end; with one, it is the time left in that item by the schedule clock. When
     * 2000 ms or less is left, the code skips gaskets and goes to the next item.
     */
    private void playGasketResource() {
        XulLog.d(TAG, "play gasket resource.");
        long now = XulTime.currentTimeMillis();
        long leftTime = getScheduleEndTime() - now;
        if (ObjUtil.notNull(playable)) {
            // 若当前视频播放未完成，则需要等待本次完成后再切换。
            long playEnd = playingStartTime + playable.duration();
            leftTime = playEnd - now;
            if (leftTime <= 2000) {
                // 若剩余时间不到 2秒，则直接切换内容.
                XulLog.d(TAG, "left time is too short, play next video directly.");
                playNext();
                return;
            }
        }
        // The pending advance is removed, so gasketCompletion alone returns to the schedule and
        // calls playNext.
        handler.removeCallbacks(gasketCompletion);
        handler.removeCallbacks(prepareAction);
        handler.postDelayed(gasketCompletion, leftTime);
        // 切换到 GasketPlayer.
        switch2GasketPlayer();
        if (playNextGasketResource()) {
            displayGasketNotice(); // 显示底板提示.
        } else {
            noGasketResource();
        }
    }

    /**
     * Returns whether a gasket started playing. Type "0" is an image held for 10 s. Type "1" is a
     * cached video file, with its duration given in seconds and 10 s used when the value can't be
     * parsed. A missing file or any other type returns false without touching the player.
     */
    private boolean playNextGasketResource() {
        boolean play = false;
        GasketResourceManager grm = GasketResourceManager.INSTANCE;
        GasketResource resource = grm.getGasketResource();
        if (resource == null) {
            XulLog.e(TAG, "no gasket resource.");
        } else {
            String url;
            String cId = resource.getcId();
            long duration = 10;
            String type = String.valueOf(resource.getType());
            if ("0".equals(type)) {
                url = GasketImagesCache.findUrl(cId);
                duration = TimeUnit.SECONDS.toMillis(10);
            } else if ("1".equals(type)) {
                File file = GasketVideosCache.getFile(cId);
                if (file == null) {
                    XulLog.e(TAG, "video gasket fetch error.");
                    return play;
                }
                url = Uri.fromFile(file).toString();
                duration = TimeUnit.SECONDS.toMillis(XulUtils.tryParseLong(resource.getDuration(), duration));
            } else {
                XulLog.e(TAG, "unknown gasket type error.");
                return play;
            }
            noticeBuffering(false);
            multiPlayer.play(url, type, duration, 0);
            play = true;
        }
        return play;
    }

    private long getScheduleEndTime() {
        return scheduleEndTime;
    }

    public void pause() {
        if (ObjUtil.notNull(multiPlayer)) {
            multiPlayer.pause();
            reportPlay(CommonMessage.EVENT_REPORT_PLAYER_STAR_PAUSE);
        }
    }

    public void resume() {
        if (ObjUtil.notNull(multiPlayer)) {
            multiPlayer.resume();
            reportPlay(CommonMessage.EVENT_REPORT_PLAYER_END_PAUSE);
        }
    }

    /** A player event of the video item being played, for the statistics (DataCollect). */
    private void reportPlay(int tag) {
        if (ObjUtil.notNull(playable) && "1".equals(playable.getType())) {
            XulMessageCenter.buildMessage().setTag(tag).post();
        }
    }

    public void stop() {
        finish();
    }

    /**
     * Stops playback and shows no-content. It also clears every pending timer, including the loop
     * advance, the schedule end and the notice hiding.
     */
    public void reset() {
        if (ObjUtil.notNull(multiPlayer)) {
            multiPlayer.stop();
        }
        setNoContent(true);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Playback is stopped before the callback is swapped, so the new callback set governs only
     * what plays next.
     */
    private void switch2GasketPlayer() {
        if (multiPlayer != null) {
            multiPlayer.stop();
            multiPlayer.setPlayerCallback(gasketCallback);
        }
    }

    private void switch2SchedulePlayer() {
        if (multiPlayer != null) {
            multiPlayer.stop();
            multiPlayer.setPlayerCallback(scheduleCallback);
        }
    }

    public static void register(final BasePlugin plugin, final ControlFacade controlFacade) {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new MultiPlayerBehavior(xulPresenter, plugin, controlFacade);
            }

            public Class getBehaviorClass() {
                return MultiPlayerBehavior.class;
            }
        });
    }

    /**
     * The two labels returned here are the ones this page gives to DialogIntercept.
     */
    public String[] getInterceptLabel() {
        return new String[]{"disconnect", "upgrade"};
    }

    private void noticeBuffering(boolean isBuffering) {
        if (isBuffering) {
            loadingArea.removeClass("hide");
        } else {
            loadingArea.addClass("hide");
        }
        loadingArea.resetRender();
    }

    private XulView tipText;
    private XulView timeArea;

    private void displayGasketNotice() {
        XulLog.d(TAG_GASKET, "display gasket notice .");
        tipText.setAttr(XulPropNameCache.TagId.TEXT, LanguageHelper.getText("ppfullscreen_playing_gasket"));
        tipText.resetRender();
        tipView.removeClass("hide");
        tipView.resetRender();
        // The gasket notice hides itself after 20 s; the offline and error notices stay up for 30
        // s.
        handler.postDelayed(hideFloatLayer, TimeUnit.SECONDS.toMillis(20));
    }

    /**
     * original is read as a millisecond timestamp and compared with today's timestamp. An equal
     * value gives the "today" cache text, exactly one day (86,400,000 ms) earlier gives the
     * "yesterday" text, and anything else is formatted as month and day. An empty original gives
     * no tip.
     */
    private String getOfflineTips() {
        String tips;
        if (TextUtils.isEmpty(original)) {
            tips = "";
        } else {
            long date = XulUtils.tryParseLong(original);
            long todayTimestamp = ArrangeFilmProvider.getTodayTimestamp();

            if (date == todayTimestamp) {
                tips = LanguageHelper.getText("ppfullscreen_offline_playing_cache");
            } else if (todayTimestamp - date == TimeUnit.DAYS.toMillis(1)) {
                tips = LanguageHelper.getText("ppfullscreen_offline_playing_cache_yesterday");
            } else {
                String mmdd = FORMAT_MMDD.format(date);
                tips = String.format(LanguageHelper.getText("ppfullscreen_offline_playing_cache_format"), mmdd);
            }
        }
        return tips;
    }

    private void displayOfflineNotice() {
        boolean offlineMode = ControllerCenter.INSTANCE.isOfflineMode();
        if (!offlineMode) {
            tipView.addClass("hide");
            tipView.resetRender();
        } else {
            long todayTimestamp = ArrangeFilmProvider.getTodayTimestamp();
            // Within one day the notice is not shown again, even for new data; outside offline
            // mode it is hidden every time.
            if (today != todayTimestamp) {
                today = todayTimestamp;
                String tips = getOfflineTips();
                if (TextUtils.isEmpty(tips)) {
                    tipView.addClass("hide");
                    tipView.resetRender();
                } else {
                    tipText.setAttr(XulPropNameCache.TagId.TEXT, tips);
                    tipText.resetRender();
                    tipView.removeClass("hide");
                    tipView.resetRender();
                    handler.postDelayed(hideFloatLayer, TimeUnit.SECONDS.toMillis(30));
                }
            }
        }
    }

    /**
     * Unparseable data sets original to empty, so no offline tip is shown. The notice check runs
     * in both cases.
     */
    private void checkOfflineData(String data) {
        try {
            JSONObject source = new JSONObject(data);
            original = source.optString("original");
        } catch (JSONException e) {
            e.printStackTrace();
            original = "";
        }
        displayOfflineNotice();
    }

    public void noGasketResource() {
        XulLog.e(TAG, "no valid gasket resource.");
        displayNoGasketNotice();
        if (multiPlayer != null) {
            multiPlayer.stop();
        }
    }


    /**
     * Runs on each message with tag 49153. It refreshes the on-screen clock and starts a drift
     * check once more than two hours have passed since monitorStartTime.
     */
    @XulSubscriber(tag = 49153)
    private void onTimeChanged(Object sender) {
        if (XulTime.currentTimeMillis() - monitorStartTime > TimeUnit.HOURS.toMillis(2)) {
            monitorStartTime = XulTime.currentTimeMillis();
            onPlay2Hours();
        }
        if (timeArea != null) {
            FORMAT_YYYYMMDDHHMMSS.setTimeZone(TimeZone.getDefault());
            String date = FORMAT_YYYYMMDDHHMMSS.format(new Date(XulTime.currentTimeMillis()));
            timeArea.setAttr(XulPropNameCache.TagId.TEXT, date);
            timeArea.resetRender();
        }
    }

    /**
     * Recomputes where the clock says the loop should be. If that is a different item, playback
     * restarts and the data is reloaded. If it is the same item, the expected start (now minus
     * position) is compared with playingStartTime, and more than 500 ms apart reloads the data.
     * For example, with position 25000 the expected start is now minus 25000.
     */
    private void onPlay2Hours() {
        AtomicInteger indexPlay = new AtomicInteger();
        // 播放累计 2个小时.
        long position = getSeekPos(playList, scdlStartTime, indexPlay);
        int index = indexPlay.get();
        XulLog.d(TAG, String.format("index-> %s  seek -> %s", indexPlay, position));
        if (playIndex != index) {
            preStart();
            onNewData(currentParams);
            XulLog.d(TAG, "播放内容出现偏差，尝试重新修正。");
        } else {
            // 若每轮循环播放的时间误差超过 500毫秒，则尝试重新获取数据.
            long start = XulTime.currentTimeMillis() - position;
            if (Math.abs(start - playingStartTime) > 500) {
                onNewData(currentParams);
                XulLog.d(TAG, "播放内容开始时间出现损耗超过500毫秒，尝试重新修正。");
            }
        }
    }

    private void onPlayScheduleResourceError() {
        if (!ObjUtil.hasNull(playable, playable.resource) && !TextUtils.isEmpty(playable.resource.id)) {
            String contentId = playable.resource.id;
            String type = playable.getType();
            if ("1".equals(type)) {

            }
        }
    }

    private void setNoContent(boolean noContent) {
        if (noContent) {
            noContentHolder.removeClass("hide");
        } else {
            noContentHolder.addClass("hide");
        }
        noContentHolder.resetRender();
    }

    private void displayNoGasketNotice() {
        XulLog.d(TAG_GASKET, "display no gasket notice .");
        tipText.setAttr(XulPropNameCache.TagId.TEXT, LanguageHelper.getText("ppfullscreen_play_error"));
        tipText.resetRender();
        tipView.removeClass("hide");
        tipView.resetRender();
        handler.postDelayed(hideFloatLayer, TimeUnit.SECONDS.toMillis(30));
    }

    @Override
    public boolean disPatchKeyEvent(KeyEvent event) {
        // Key events go to the poster view first, then on to the base class, whose return value is
        // used.
        if (posterView != null) {
            posterView.onKeyEvent(event);
        }
        return super.disPatchKeyEvent(event);
    }

    /**
     * Always queues on the main-thread handler, even on the UI thread, so the runnable runs after
     * the current message finishes.
     */
    public void runOnUiThread(Runnable ra) {
        handler.post(ra);
    }

    public void runOnUiThreadDelay(Runnable ra, long delay) {
        handler.postDelayed(ra, delay);
    }
}
