/*
 * Gathers the values that reports carry, in one process-wide instance. Device and app fields are
 * forwarded from the IInitData given to setInitData, and read as empty strings, or PHONE for the
 * client type, until it is set. Context fields such as page and play sids, asset, category and
 * video ids come from AcquisitionEngine. While the player manager reports playing, they are read
 * from its last playing action; otherwise they come from the page manager's current page.
 * getReportUserId derives the user id from the init data and the device id, and keeps the last
 * result in lastUserId so it can tell the engine when the user changes.
 */
package com.dalnorix.data.acquisition.data2;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.beanExternal.type.ClientType;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;

/**
 * 上报信息统一管理，包括从页面或播放器取一些sid和当前上下文等信息。
 * 上层需要调用setInitData设置必要的初始化信息，才能正常上报。
 */

public class ReportInfo {
	/**
	 * Volatile so that a thread skipping the lock in getInstance sees a fully constructed
	 * instance.
	 */
	private static volatile ReportInfo instance;

	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private ReportInfo() {}

	/**
	 * Double-checked locking. The unsynchronized check keeps later calls lock-free, and the second
	 * check inside the lock stops two threads that both saw null from building two instances.
	 */
	public static ReportInfo getInstance() {
		if (instance == null) {
			synchronized (ReportInfo.class) {
				if (instance == null) {
					instance = new ReportInfo();
				}
			}
		}
		return instance;
	}

	/**
	 * Starts as the empty string; setUserTag stores whatever it is given, null included.
	 */
	private String userTag = "";

	/**
	 * 保存用于大数据分析的用户标签，默认为空字符串
	 * @param userTag
	 */
	public void setUserTag(String userTag) {
		this.userTag = userTag;
	}

	public String getUserTag() {
		return userTag;
	}

	/**
	 * 上层传入的初始化信息
	 */
	private IInitData initData = null;
	/**
	 * Until this is called, or after it is called with null, each getter that forwards to the init
	 * data returns its default instead. Nothing is cached here, so a replacement takes effect on
	 * the next getter call.
	 */
	public void setInitData(IInitData initData) {
		this.initData = initData;
	}

	/**
	 * 获取SDK版本号
	 * @return
	 */
	public String getSdkVersion() {
		// A fixed string in the code; it does not come from the init data.
		return "v2.5.0";
	}

	/**
	 * 获取应用程序的版本号，此值由上层应用传入
	 *
	 * @return
	 */
	public String getApkVersion() {
		// Same pattern as the forwarding getters below: return the init data's value when it is
		// set, else the empty string.
		return initData != null ? initData.getApkVersion() : "";
	}

	/**
	 * 获取SP标识号，此值由上层应用传入
	 *
	 * @return
	 */
	public String getSpId() {
		return initData != null ? initData.getSpId() : "";
	}

	/**
	 * 系统唯一标识
	 * 
	 * @return
	 */
	public String getDeviceId() {
		return initData != null ? initData.getDeviceId() : "";
	}

	/**
	 * mac地址
	 *
	 * @return
	 */
	public String getMacId() {
		return initData != null ? initData.getMacId() : "";
	}

	/**
	 * 客户端类型，未初始化时为PHONE
	 * @return
	 */
	public ClientType getClientType() {
		// PHONE is returned only when no init data is set; once it is set, the init data's answer
		// is returned as is.
		ClientType res = ClientType.PHONE;
		return initData != null ? initData.getClientType() : res;
	}

	/**
	 * 系统版本号
	 * @return
	 */
	public String getSystemVersion() {
		return initData != null ? initData.getSystemVersion() : "";
	}

	/**
	 * 用户系统名称
	 */
	public String getSystemName() {
		return initData != null ? initData.getSystemName() : "";
	}

	/**
	 * 网络类型
	 * @return
	 */
	public String getNetWorkType() {
		return initData != null ? initData.getNetWorkType() : "";
	}

	/**
	 * 地域编码
	 */
	public String getRegionCode() {
		return initData != null ? initData.getRegionCode() : "";
	}

	/**
	 * 纬度
	 */
	public String getLatitude() {
		return initData != null ? initData.getLatitude() : "";
	}

	/**
	 * 经度
	 */
	public String getLongitude() {
		return initData != null ? initData.getLongitude() : "";
	}

	/**
	 * 平台标识
	 * @return
	 */
	public String getPlatformId() {
		return initData != null ? initData.getPlatformId() : "";
	}


	/**
	 * 获取上报用的用户ID：
	 * 未设置userId时为gt_加deviceId；以AND开头时去掉前缀，若剩余部分等于deviceId，同样取gt_加deviceId。
	 * 用户ID变化时通知引擎。
	 * @return
	 */
	public String getReportUserId() {
		// initData is read without a null check here, so call this only after setInitData with a
		// non-null value.
		String outId = "";
		// Worked cases with deviceId 12345: an empty userId gives gt_12345. AND12345 loses its AND
		// prefix, then matches the device id and also gives gt_12345. AND678 gives 678, and u1 is
		// returned unchanged.
		if (TextUtils.isEmpty(initData.getUserId())) {
			outId = "gt_" + getDeviceId();
		} else {
			outId = getInitData().getUserId();
			if (outId != null && outId.startsWith("AND")) {
				outId = outId.substring(3);
				if (outId.equals(getDeviceId())) {
					outId = "gt_" + getDeviceId();
				}
			}
		}
		// The first id derived only seeds lastUserId and does not notify the engine, so
		// onUserChanged fires only on a later change.
		if (TextUtils.isEmpty(lastUserId)) {
			lastUserId = outId;
		}
		// Example: with lastUserId gt_12345 and a new outId u1, lastUserId becomes u1 and
		// onUserChanged is called once; a further call that still yields u1 does nothing.
		if (!lastUserId.equals(outId)) {
			lastUserId = outId;
			AcquisitionEngine.getInstance().onUserChanged();
		}
		return outId;
	}
	/**
	 * Package-private record of the last id returned; the empty string means none has been seeded
	 * yet.
	 */
	String lastUserId = "";

	/**
	 * Package-private accessor; returns null until setInitData is given data.
	 */
	IInitData getInitData() {
		return initData;
	}

	/**
	 * 判断当前播放状态
	 * @return
	 */
	boolean isPlaying2() {
		// Decides, for the context getters below, whether to read the player's last playing action
		// or the current page.
		return AcquisitionEngine.getInstance().getPlayerManager().isPlaying();
	}

	/**
	 *从容器中获取当前PageSid，如果没有从上一个播放行为中获取
	 * @return
	 */
	public String getPageSid2() {
		// If the current page has no sid and a last playing action exists, its page sid is used.
		// With no such action, the page manager's value, empty or null, is returned.
		String curId = AcquisitionEngine.getInstance().getPageManager().getCurrentPageSid();
		if (TextUtils.isEmpty(curId) && AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction() != null) {
			curId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getPageSid();
		}
		return curId;
	}

	/**
	 *正在播放时返回当前播放会话的PlaySid，否则返回空字符串
	 * @return
	 */
	public String getPlaySid2() {
		String curId = "";
		// The last playing action is read without a null check, so this relies on the player
		// manager keeping one whenever it reports playing.
		if (isPlaying2()) {
			curId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getPlaySid();
		}
		return curId;
	}

	/**
	 *从容器中获取当前PageId，如果没有从上一个播放行为中获取
	 * @return
	 */
	public String getPageId2() {
		// Same fallback as getPageSid2, applied to the page id.
		String curId = AcquisitionEngine.getInstance().getPageManager().getCurrentPageId();
		if (TextUtils.isEmpty(curId) && AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction() != null) {
			curId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getPageId();
		}
		return curId;
	}

	public String getEventSource2() {
		String curId = "";
		// Each level is checked: the current page, its data and its page params. A missing level
		// yields the empty string.
		if (AcquisitionEngine.getInstance().getPageManager().getCurrentPage() != null
				&& AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData() != null
				&& AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null) {
			curId = AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventSource();
		}
		return curId;
	}


	public String getAssetId() {
		String outId = "";
		// The play params of the playing action come first, then the current page's event value,
		// then the empty string. The page branch checks the page and its data, then reads
		// getPageParams().getEventValue() directly, so both must be present once data exists. The
		// category, video, video name, episode and media getters below use the same order and the
		// same reads.
		if (isPlaying2()) {
			outId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getAsset_id();
		} else if (AcquisitionEngine.getInstance().getPageManager().getCurrentPage() != null
				&& AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData() != null) {
			outId = AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getAsset_id();
		}
		return outId;
	}

	/**
	 * Category id with the same play-then-page priority as getAssetId.
	 */
	public String getCategoryId() {
		String outId = "";
		if (isPlaying2()) {
			outId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getCategory_id();
		} else if (AcquisitionEngine.getInstance().getPageManager().getCurrentPage() != null
				&& AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData() != null) {
			outId = AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getCategory_id();
		}
		return outId;
	}

	/**
	 * Video id with the same play-then-page priority as getAssetId.
	 */
	public String getVideoId() {
		String outId = "";
		if (isPlaying2()) {
			outId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getVideo_id();
		} else if (AcquisitionEngine.getInstance().getPageManager().getCurrentPage() != null
				&& AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData() != null) {
			outId = AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getVideo_id();
		}
		return outId;
	}

	/**
	 * Video name with the same play-then-page priority as getAssetId.
	 */
	public String getVideoName() {
		String outId = "";
		if (isPlaying2()) {
			outId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getVideo_name();
		} else if (AcquisitionEngine.getInstance().getPageManager().getCurrentPage() != null
				&& AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData() != null) {
			outId = AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getVideo_name();
		}
		return outId;
	}

	public String getVideoType() {
		String outId = "";
		if (isPlaying2()) {
			// Unlike the id getters, this has no page fallback. It returns the enum constant's
			// name in lower case, so a constant ABC gives abc, and toLowerCase without a locale
			// follows the device's default locale.
			outId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getVideo_type().name().toLowerCase();
		}
		return outId;
	}

	public String getEpisodeId() {
		String outId = "";
		if (isPlaying2()) {
			// Episode id with the same play-then-page priority as getAssetId.
			outId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getEpisode_id();
		} else if (AcquisitionEngine.getInstance().getPageManager().getCurrentPage() != null
				&& AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData() != null) {
			outId = AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getEpisode_id();
		}
		return outId;
	}

	public String getMediaId() {
		String outId = "";
		if (isPlaying2()) {
			// Media id with the same play-then-page priority as getAssetId.
			outId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getMedia_id();
		} else if (AcquisitionEngine.getInstance().getPageManager().getCurrentPage() != null
				&& AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData() != null) {
			outId = AcquisitionEngine.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getMedia_id();
		}
		return outId;
	}

	public String getPlaybillStartTime() {
		String outId = "";
		if (isPlaying2()) {
			// Play-only, like getVideoType. String.valueOf turns the play params value into text,
			// and the empty string stands for not playing.
			outId = String.valueOf(AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getPlaybill_start_time());
		}
		return outId;
	}

	public String getPlaybillLength() {
		String outId = "";
		if (isPlaying2()) {
			// Play-only; the value is converted with String.valueOf, and the empty string is
			// returned when nothing plays.
			outId = String.valueOf(AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getPlaybill_length());
		}
		return outId;
	}

	public String getPlaybillName() {
		String outId = "";
		if (isPlaying2()) {
			// Play-only; there is no page fallback for the playbill name.
			outId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getPlaybill_name();
		}
		return outId;
	}

	/**
	 * 如果当前播放，返回当前播放视频类型，否则返回view
	 * @return
	 */
	public String getVideoTypeOrView() {
		// Gives the same text as getVideoType while playing, but the literal view instead of the
		// empty string otherwise, so idle reports carry view.
		String outId = "view";
		if (isPlaying2()) {
			outId = AcquisitionEngine.getInstance().getPlayerManager().getLastPlayingAction().getData().getPlayParams().getVideo_type().name().toLowerCase();
		}
		return outId;
	}


}
