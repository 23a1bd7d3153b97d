/*
 * Measures received bytes once a minute and reports growth of at least one megabyte through the
 * data service. A single-thread scheduler calls uploadTrafficData. Player enter and exit messages
 * from the message center switch the measure between device-wide and app-only bytes, and leaving
 * the player forces one last check. Apart from player entry, baselines advance only after a
 * report, so smaller growth keeps adding up until it crosses the threshold.
 */
package com.dalnorix.plugin.trafficstats;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.message.XulThreadMode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public enum TrafficStats {
	INSTANCE;
	/**
	 * 1M
	 */
	private final static long M = 1024 * 1024;
	private static final String TAG = "TrafficStats";

	/**
	 * Baselines from the last report; they are static so the static block can seed them when the
	 * class loads.
	 */
	private static long mPreAppSize = 0;
	private static long mPreTotalSize = 0;

	/**
	 * True between enterPlayer and exitPlayer; selects which counter uploadTrafficData compares
	 * against.
	 */
	private AtomicBoolean mInPlayer = new AtomicBoolean(false);

	private ScheduledExecutorService mScheduledExecutor;

	static {
		mPreAppSize = TrafficStatsUtils.getTrafficSize(TrafficStatsUtils.Type.APP);
		mPreTotalSize = TrafficStatsUtils.getTrafficSize(TrafficStatsUtils.Type.TOTAL);
	}

	public void startUpload() {
		XulMessageCenter.getDefault().register(this);
		if (mScheduledExecutor != null) {
			mScheduledExecutor.shutdownNow();
		}
		// Any earlier scheduler is stopped above, so repeated startUpload calls leave a single
		// upload loop.
		mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				uploadTrafficData();
			}
		}, 1, 1, TimeUnit.MINUTES);
	}

	private synchronized void uploadTrafficData() {
		//每分钟触发一次，用结束流量减去开始流量
		long cTrafficSize;
		long delta;
		if (mInPlayer.get()) {
			cTrafficSize = TrafficStatsUtils.getTrafficSize(TrafficStatsUtils.Type.TOTAL);
			delta = cTrafficSize - mPreTotalSize;
			XulLog.d(TAG, "in player");
		} else {
			cTrafficSize = TrafficStatsUtils.getTrafficSize(TrafficStatsUtils.Type.APP);
			delta = cTrafficSize - mPreAppSize;
			XulLog.d(TAG, "not in player");
		}

		XulLog.d(TAG, "当前总流量 =" + cTrafficSize + "之前总流量 =" + (mInPlayer.get() ? mPreTotalSize : mPreAppSize) + "delta=" + delta);

		// Example: a baseline of 10,000,000 and a current count of 10,900,000 give a delta of
		// 900,000, which is below 1,048,576, so nothing is sent and the baseline stays put for the
		// next minute.
		if (delta < M) {
			XulLog.d(TAG, "插值小于1M，本次不上传");
			return;
		}
		//先给上次流量赋值
		if (mInPlayer.get()) {
			mPreTotalSize = cTrafficSize;
		}
		// The app baseline is re-read even in player mode, so app traffic during playback is not
		// counted again after exit.
		mPreAppSize = TrafficStatsUtils.getTrafficSize(TrafficStatsUtils.Type.APP);

		// Integer division: a delta of 2,600,000 reports 2, and the 503,424-byte remainder is
		// dropped because the baseline has already moved.
		long uploadMb = delta / M;
		XulLog.d(TAG, "上传本次差值 = " + uploadMb);
		XulDataService.obtainDataService().query(TrafficStatsProvider.TARGET_NAME)
				.where("traffic-size").is(String.valueOf(uploadMb))
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int result, XulDataNode ret) {
						super.onResult(clause, result, ret);
						String serverCode = ret.getAttributeValue("code");
						if ("0".equals(serverCode)) {
							XulLog.d(TAG, "upload success.");
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int error) {
						super.onError(clause, error);
					}
				});
	}

	public void stopUpload() {
		if (mScheduledExecutor != null) {
			mScheduledExecutor.shutdownNow();
		}
		XulMessageCenter.getDefault().unregister(this);
	}

	@XulSubscriber(mode = XulThreadMode.ASYNC, tag = 65545)
	private synchronized void enterPlayer(final Object data) {
		mInPlayer.getAndSet(true);
		// The total baseline restarts here, so the first in-player delta covers only playback.
		mPreTotalSize = TrafficStatsUtils.getTrafficSize(TrafficStatsUtils.Type.TOTAL);
		XulLog.d(TAG, "enterPlayer ");
	}

	@XulSubscriber(mode = XulThreadMode.ASYNC, tag = 65552)
	private synchronized void exitPlayer(Object data) {
		// Checked while still in player mode, so the playback span is measured on the total
		// counter.
		uploadTrafficData();
		mInPlayer.getAndSet(false);
		XulLog.d(TAG, "exitPlayer");
	}
}
