/*
 * Debug page that plays a list of videos. start packs a JSON array of ids into the page
 * parameters. Once rendering is ready, each id becomes a list entry whose URL comes from the local
 * player proxy. A play_video action loads the chosen entry into a VideoView that sits under the
 * page's own UI. The player is built in initRenderContextView, so mPlayerView already exists when
 * xulOnRenderIsReady attaches listeners to it. When a video is prepared, its duration is written
 * into the video_duration item and playback starts, and pausing the page stops playback.
 */
package com.dalnorix.evs.debug;

import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dalnorix.evs.App;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.schedulingcontrol.content.PlayerProxy;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 播放器调试UI
 */

@Deprecated
public class VideoPreviewBehavior extends XulUiBehavior {

    public static final String LAYOUT_FILE_PATH = "debug/xul_paipian_debug.xml";
    public static final String PAGE_ID = "page_video_preview";
    private VideoView mPlayerView;
    public static final String NAME = "com.dalnorix.evs.debug.VideoPreviewBehavior";
    private XulView videoDuration;

    /**
     * Registers a factory under NAME, so the behavior manager can create this behavior for a
     * presenter.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new VideoPreviewBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return VideoPreviewBehavior.class;
            }
        });
    }

    public VideoPreviewBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void start(JSONArray json) {
        // A null array opens nothing; otherwise the array's text goes into the "contents" child
        // that xulOnRenderIsReady reads back.
        if (json != null) {
            XulDataNode dataNode = XulDataNode.obtainDataNode("ext_info");
            dataNode.appendChild("contents", json.toString());
            UiManager.openUiPage(PAGE_ID, dataNode);
        }
    }

    @Override
    public View initRenderContextView(View renderContextView) {
        RelativeLayout viewRoot = new RelativeLayout(_presenter.xulGetContext());
        viewRoot.setGravity(Gravity.CENTER);
        // The player is added to the root before the render view, so the XUL UI is drawn over the
        // video.
        mPlayerView = (VideoView) createPlayer(viewRoot);
        viewRoot.addView(renderContextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return viewRoot;
    }

    protected View createPlayer(ViewGroup parent) {
        final VideoView mPlayer = new VideoView(_presenter.xulGetContext());
        // The player does not take key focus, which leaves it with the XUL items such as the video
        // list.
        mPlayer.setFocusable(false);
        mPlayer.clearFocus();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(mPlayer, params);
        return mPlayer;
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();

        String contents = xulGetBehaviorParams().getString("contents");
        refreshVideo(contents);
        // Looked up before the prepared listener is attached, because that listener writes the
        // duration text into this item.
        videoDuration = _xulRenderContext.findItemById("video_duration");
        mPlayerView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

        mPlayerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int duration = mp.getDuration();
                // getDuration is in milliseconds, which is what formatDuration expects.
                String durationStr = String.format(LanguageHelper.getText("plugin_schedule_video_duration"), formatDuration(duration));

                videoDuration.setAttr(XulPropNameCache.TagId.TEXT, durationStr);
                videoDuration.resetRender();
                mPlayerView.start();
            }
        });
    }

    private void refreshVideo(String contents) {

        try {
            JSONArray json = new JSONArray(contents);
            int length = json.length();
            XulDataNode dataNode = XulDataNode.obtainDataNode("result");
            // Each id serves as both the id and the title; its playable URL comes from
            // PlayerProxy.getLocalUrl.
            for (int index = 0; index < length; index++) {
                XulDataNode node = dataNode.appendChild("video");
                String idVal = json.getString(index);
                node.appendChild("id", idVal);
                node.appendChild("title", idVal);
                node.appendChild("url", PlayerProxy.getLocalUrl(idVal));
            }
            _xulRenderContext.refreshBinding("videos", dataNode);

            // Focus moves to the list in a task posted to the main looper with a 150 ms delay, not
            // directly after refreshBinding.
            App.getAppInstance().postDelayToMainLooper(new Runnable() {
                @Override
                public void run() {
                    XulView videos = _xulRenderContext.findItemById("videos");
                    XulLayout layout = _xulRenderContext.getLayout();
                    layout.requestFocus(videos);
                }
            }, 150);

        } catch (JSONException e) {
            // A contents string that is not a JSON array is only logged, and the list stays
            // unbound.
            e.printStackTrace();
        }

    }

    @Override
    public void xulOnPause() {
        super.xulOnPause();

        mPlayerView.stopPlayback();
    }

    @Override
    public void xulDoAction(XulView source, String event, String type, String command, Object userdata) {
        super.xulDoAction(source, event, type, command, userdata);

        if ("play_video".equals(command)) {
            String url = source.getAttrString("url");
            // The current video is stopped before the new path is set; playback of the new one
            // starts in the prepared listener.
            mPlayerView.stopPlayback();

            mPlayerView.setVideoPath(url);
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. For 3725000 ms: 3725000 % 60000 = 5000
     * gives 5 s, 3725000 % 3600000 = 125000 gives 2 min, and 3725000 / 3600000 = 1 h, which prints
     * "01:02:05".
     */
    public static final String formatDuration(int duration){
        long s=duration% TimeUnit.MINUTES.toMillis(1)/TimeUnit.SECONDS.toMillis(1);
        long m=duration% TimeUnit.HOURS.toMillis(1)/TimeUnit.MINUTES.toMillis(1);
        long h=duration/TimeUnit.HOURS.toMillis(1);
        String durationStr = String.format("%02d:%02d:%02d", h, m, s);
        return durationStr;
    }
}
