/*
 * Plays a timed schedule of videos on a proxy player so that what is on screen matches the wall
 * clock. playSchedule reads the contents array and the time window, then resolves the media and
 * local paths asynchronously. attachToPlayer then picks the item and offset from the elapsed time.
 * Player events come back to this object: completion moves cyclically to the next item, while
 * errors and missing URLs hand off to callback.playGasket until nextVideoStartTime, and
 * onPlayGasketEnd resumes the list. setView must come before playSchedule, since playback and
 * pause use the player it sets. Download speed limiting is on only while the current video has no
 * valid cache.
 */
package com.dalnorix.plugin.ppfullscreen.content;

import android.view.View;
import android.widget.RelativeLayout;

import com.dalnorix.evs.schedulingcontrol.content.PlayerProxy;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleContentManager;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleResource;
import com.dalnorix.evs.schedulingcontrol.content.helper.StreamFileDownloaderV2;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.evs.utils.player.core.XulMediaPlayer;
import com.dalnorix.evs.utils.player.core.impl.ProxyPlayer;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoRender implements ScheduleRender, XulMediaPlayer.XulMediaPlayerEvents {

	public static final String TAG = "FullScreenMode.VideoRender";

	@Override
	public void playSchedule(JSONObject scheduleContent, RenderCallback callback) {
		// Stored before parsing because the asynchronous results and later player events read this
		// field, not the parameter.
		this.callback = callback;
		onGetScheduleContent(scheduleContent, callback);
	}

	@Override
	public void setView(Object view, Object player) {
		this.playerView = (View) view;
		this.player = (ProxyPlayer) player;
		// Registering this object as the listener is what lets onComplete and onError drive the
		// sequence.
		this.player.setEventListener(this);
	}

	@Override
	public void setRenderContext(XulRenderContext renderContext) {
		this.renderContext = renderContext;
	}

	@Override
	public void pause(boolean flag) {
		// true pauses only if the player is playing; false calls play whatever the current state.
		if (flag) {
			if (player.isPlaying()) player.pause();
		} else {
			player.play();
		}
	}

	@Override
	public void stop() {
		if (player != null) {
			player.stop();
		}
	}

	@Override
	public void destroy() {
		// Clears any speed limit that onPlayerVideo turned on, then releases the player; the
		// nulled callback makes the null checks in play and onError skip gasket requests.
		StreamFileDownloaderV2.INSTANCE.enableSpeedLimit(false);
		if (player != null) {
			player.destroy();
			player = null;
		}
		callback = null;
	}

	@Override
	public void onPlayGasketEnd() {
		if (player != null) {
			// Re-registers this object as the listener so completion and error events route here
			// again before the next item starts.
			player.setEventListener(VideoRender.this);
			playNextVideo();
		}
	}

	private ProxyPlayer player;
	private List<ScheduleResource> videoContents;
	private int currentIndex;
	private View playerView;
	private RenderCallback callback;
	/**
	 * Wall-clock millis at which the current item, or the whole window before any item plays, is
	 * due to end; passed to playGasket as the filler's end.
	 */
	private long nextVideoStartTime = 0;
	private XulRenderContext renderContext;

	private void onGetScheduleContent(JSONObject scheduleContent, RenderCallback callback) {
		JSONArray jsonArray = scheduleContent.optJSONArray("contents");  //排片内容
		long startTime = scheduleContent.optLong("start_time");
		// Starts as the window's end_time, so an empty schedule is filled until the window closes.
		nextVideoStartTime = scheduleContent.optLong("end_time");
		if (jsonArray == null || jsonArray.length() == 0) {   //异常情况，排片数据为空
			if (callback != null) {
				callback.onError(-1, "无排片数据。");
				XulLog.e(TAG, "排片内容为空，播放垫片 " + getTimeStr(nextVideoStartTime));
				callback.playGasket(this, nextVideoStartTime);
			}
		} else {
			fetchScheduleContent(jsonArray, startTime);
		}
	}

	private void fetchScheduleContent(JSONArray jsonArray, final long startTime) {
		videoContents = new ArrayList<ScheduleResource>();
		for (int i = 0; i < jsonArray.length(); i++) {
			String json = jsonArray.optString(i);
			ScheduleResource resource = ScheduleResource.parse(json);
			videoContents.add(resource);
		}
		// 先解析媒资，解析完成后再获取播放地址
		ScheduleContentManager.INSTANCE.parseMedia2SingleVideo(videoContents,
				new ScheduleContentManager.Callback<List<ScheduleResource>>() {
					@Override
					public void onResult(List<ScheduleResource> resource) {
						// The field keeps the same list object, with its entries replaced by the
						// parsed result.
						videoContents.clear();
						videoContents.addAll(resource);
						//检查本地是否缓存
						ScheduleContentManager.INSTANCE.getPath(videoContents,
								new ScheduleContentManager.Callback<Void>() {
									@Override
									public void onResult(Void data) {
										// Starts playback only after getPath completes; each
										// item's URL is then looked up through getLocalUrl.
										attachToPlayer(null, videoContents, startTime);
									}
								});
					}
				});

	}

	private void attachToPlayer(List<String> urls, List<ScheduleResource> videoContents, long startTime) {
		// Serves as an out-parameter for the index; it stays 0 when getSeekPos does not relocate,
		// that is within 500 ms of start_time.
		AtomicInteger _index = new AtomicInteger(0);
		//根据当前时间计算应播放的单片及其seek位置
		long seek = getSeekPos(videoContents, startTime, _index);
		currentIndex = _index.get();
		ScheduleResource resource = videoContents.get(currentIndex);
		XulLog.d(TAG, String.format("index: %s   seek: %s", currentIndex, seek));
		String localUrl = getLocalUrl(resource.id);
		play(resource, localUrl, seek);
	}

	/**
	 * Walks cumulative durations (seconds converted to ms) until they pass the elapsed time.
	 * Example: items of 60 s and 120 s with start 90 s ago give 180000 > 90000 at index 1, so seek
	 * = 90000 - 180000 + 120000 = 30000.
	 */
	private long getSeekPos(List<ScheduleResource> videoContents, long startTime, AtomicInteger seekIndex) {
		long seekPos = 0;
		long diff = XulTime.currentTimeMillis() - startTime;
		if (diff > 500) {
			int index = 0;
			long duration = 0;
			for (; index < videoContents.size(); index++) {
				ScheduleResource content = videoContents.get(index);
				long subTimeLenSec = XulUtils.tryParseLong(content.duration);
				long subTimeLenMillis = TimeUnit.SECONDS.toMillis(subTimeLenSec);
				duration += subTimeLenMillis;
				// Elapsed time is re-read from the clock on every iteration.
				diff = XulTime.currentTimeMillis() - startTime;
				if (duration > diff) {
					seekPos = diff - duration + subTimeLenMillis;
					break;
				}
			}
			// Used when elapsed time exceeds the schedule total, by wrapping modulo the total.
			// Example: total 180 s and 200 s elapsed give diff 20000, so index 0 and seek 20000.
			// With a total of 0, diff is left unwrapped.
			if (seekPos == 0) {  //未能按时间定位时，按排片总时长取余重新定位
				long total = 0;
				for (ScheduleResource content : videoContents) {
					total += TimeUnit.SECONDS.toMillis(XulUtils.tryParseLong(content.duration));
				}
				if (total > 0) {
					diff = (XulTime.currentTimeMillis() - startTime) % total;
				}
				index = 0;
				duration = 0;
				for (; index < videoContents.size(); index++) {
					ScheduleResource content = videoContents.get(index);
					long subTimeLenSec = XulUtils.tryParseLong(content.duration);
					long subTimeLenMillis = TimeUnit.SECONDS.toMillis(subTimeLenSec);
					duration += subTimeLenMillis;
					if (duration > diff) {
						seekPos = diff - duration + subTimeLenMillis;
						break;
					}
				}
			}

			// The modulo maps an index that ran off the end (equal to size) back to 0.
			seekIndex.set(index % videoContents.size());
		}

		return seekPos;
	}

	private void play(ScheduleResource resource, String url, long seek) {
		// Ends after the remaining part of this item: a 120 s item seeked to 30000 ms ends 90 s
		// from now.
		long duration = TimeUnit.SECONDS.toMillis(XulUtils.tryParseInt(resource.duration));  //秒
		nextVideoStartTime = XulTime.currentTimeMillis() + (duration - seek);
		// With no URL, the gasket fills until this item's scheduled end, so the next item still
		// starts on time.
		if (url == null) {
			if (callback != null) {
				XulLog.e(TAG, "排片内容播放地址为空，播放垫片 " + getTimeStr(nextVideoStartTime));
				callback.playGasket(this, nextVideoStartTime);
			}
		} else {
			if (player != null) {
				player.open(url);
				// Offsets of 500 ms or less are not seeked, matching the tolerance in getSeekPos.
				if (seek > 500) {
					player.seekTo(seek);
				}
				player.play();
				onPlayerVideo(resource.id);

			}
		}
	}

	private void playNextVideo() {
		// Wraps to 0 after the last item and reports the new index through onChange.
		currentIndex++;
		currentIndex %= videoContents.size();
		callback.onChange(currentIndex, "");
		ScheduleResource resource = videoContents.get(currentIndex);
		String localUrl = getLocalUrl(resource.id);
		play(resource, localUrl, 0);
	}

	private String getLocalUrl(String id) {
		return PlayerProxy.getLocalUrl(id);
	}

	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

	private static final String getTimeStr(long time) {
		// The shared formatter has its zone reset to XulTime's zone on every call.
		FORMAT.setTimeZone(XulTime.getTimeZone());
		return FORMAT.format(new Date(time));
	}

	@Override
	public boolean onError(XulMediaPlayer xmp, int err, String param) {
		XulLog.d(TAG, "player callback ---> onError " + err + "    " + param);
		try {
			// Any exception here is printed, and the method still returns true.
			ScheduleResource resource = videoContents.get(currentIndex);
			onVideoPlayError(resource);
			StreamFileDownloaderV2.INSTANCE.enableSpeedLimit(false);
			// Fills with the gasket until the failed item's computed end; onPlayGasketEnd then
			// continues with the next item.
			player.stop();
			if (callback != null) {
				XulLog.e(TAG, "单片播放错误，播放垫片 " + getTimeStr(nextVideoStartTime));
				callback.playGasket(this, nextVideoStartTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private void onVideoPlayError(ScheduleResource resource) {
		VideoCacheHelper.INSTANCE.onVideoPlayError(resource.id);
	}

	@Override
	public boolean onPrepared(XulMediaPlayer xmp) {
		// Preparation ends the loading indicator; onBuffering forwards the buffering state the
		// same way.
		callback.onLoading(false);
		return true;
	}

	@Override
	public boolean onSeekComplete(XulMediaPlayer xmp, long time) {
		XulLog.d(TAG, "player callback ---> onSeekComplete  " + time);
		return true;
	}

	@Override
	public boolean onComplete(XulMediaPlayer xmp) {
		XulLog.d(TAG, "player callback ---> onComplete");
		StreamFileDownloaderV2.INSTANCE.enableSpeedLimit(false);
		playNextVideo();
		return true;
	}

	@Override
	public boolean onBuffering(XulMediaPlayer xmp, boolean buffering, float percent) {
		XulLog.d(TAG, "player callback ---> onBuffering " + buffering + "   " + percent);
		callback.onLoading(buffering);
		return true;
	}

	@Override
	public boolean onProgress(XulMediaPlayer xmp, long position) {
		XulLog.d(TAG, "player callback ---> onProgress " + position);
		return true;
	}

	@Override
	public void onDestroy(XulMediaPlayer xmp) {
		XulLog.d(TAG, "player callback ---> onDestroy ");
	}

	@Override
	public boolean onFirstFrame(XulMediaPlayer xmp) {
		return true;
	}

	@Override
	public void onVideoSizeChanged(XulMediaPlayer player, int mVideoWidth, int mVideoHeight) {
		XulLog.d(TAG, "player callback ---> onVideoSizeChanged " + mVideoWidth + " x " + mVideoHeight);
		// Fits the video into the page by aspect ratio. A ratio wider than 16:9 keeps full width
		// and shrinks the height: 1920x800 on a 1920x1080 page gives 1920x800. Otherwise it keeps
		// full height: 4:3 on 1080 gives a width of 1440.
		float target = mVideoWidth * 1.f / mVideoHeight;
		int vw = XulManager.getPageWidth();
		int vh = XulManager.getPageHeight();
		if (target > 16.f / 9) {
			vh = (int) (vw / target);
		} else {
			vw = (int) (vh * target);
		}
		XulLog.d(TAG, "player callback ---> onVideoSizeChanged fixed " + vw + " x " + vh);
		RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(vw, vh);
		// Centering splits the unused space evenly on both sides.
		_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		playerView.setLayoutParams(_params);
	}

	private void onPlayerVideo(String video) {
		// A valid cache means no download speed limit; otherwise the limit is turned on while this
		// video plays.
		boolean valid = VideoCacheHelper.INSTANCE.checkValidById(video);
		if (valid) {
			StreamFileDownloaderV2.INSTANCE.enableSpeedLimit(false);
		} else {
			StreamFileDownloaderV2.INSTANCE.enableSpeedLimit(true);
		}
	}
}
