/*
 * Debug page that lists device facts and offers buttons to upload debug logs, check for an update,
 * or open system settings. On render it builds a "deviceInfo" node of five label-plus-value items
 * and binds it. The upload button writes device, storage, video-cache and recent schedule-cache
 * details to the log, then triggers a Logger upload. Uploads are throttled to one per 20 seconds
 * through a static timestamp shared by every instance. The update button posts message tag 49170,
 * and a subscriber on tag 49169 shows an already-up-to-date toast.
 */
package com.dalnorix.evs.debug;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Pair;

import com.dalnorix.evs.schedulingcontrol.ScheduleList;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleCacheManager;
import com.dalnorix.evs.schedulingcontrol.content.helper.VideoCacheHelper;
import com.dalnorix.evs.utils.DeviceInfo;
import com.dalnorix.evs.utils.NetTools;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.evs.widget.XulToast;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.statistics.BaseReporterBehavior;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.PullInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.debug.XulDebugAdapter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.litepal.crud.DataSupport;

public class DebugLoggerBehavior extends BaseReporterBehavior implements StcBigDataPageReportObj {
    public static final String NAME = DebugLoggerBehavior.class.getName();
    public static final String PAGE_ID = "page_logger_debug";
    public static final String XUL_LAYOUT_FILE = "debug/xul_debug_page.xml";
    public static final String TAG = "DebugLoggerBehavior";
    public static final String XUL_LAYOUT_FILE_V = "debug/xul_debug_page_v.xml";
    /**
     * Static, so the throttle survives leaving and reopening the page. Starting at 0 lets the
     * first click pass the 20-second check.
     */
    private static long lastSendTime = 0;
    private XulView clickDebug;

    public DebugLoggerBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new DebugLoggerBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return DebugLoggerBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        clickDebug = _xulRenderContext.findItemById("btn_debug");
        refreshDeviceInfo();
    }

    /**
     * Items are appended in display order: device id, app version, network type, Android release,
     * local IP. Each item has one "info" child holding the localized label concatenated with the
     * value.
     */
    private void refreshDeviceInfo() {
        XulDataNode deviceInfoNode = XulDataNode.obtainDataNode("deviceInfo");
        XulDataNode temp = deviceInfoNode.appendChild("item");
        temp.appendChild("info", LanguageHelper.getText("debug_page_mac_addr") + DeviceInfo.getDeviceId());

        temp = deviceInfoNode.appendChild("item");
        temp.appendChild("info", LanguageHelper.getText("debug_page_app_version") + AppVersion.getVersion());

        temp = deviceInfoNode.appendChild("item");
        temp.appendChild("info", LanguageHelper.getText("debug_page_network_type") + SystemUtil.getNetType());

        temp = deviceInfoNode.appendChild("item");
        temp.appendChild("info", LanguageHelper.getText("debug_page_system_version") + Build.VERSION.RELEASE);

        temp = deviceInfoNode.appendChild("item");
        temp.appendChild("info", LanguageHelper.getText("debug_page_network_ip") + NetTools.getLocalIp());

        // Bound under the "deviceInfo" key, so the layout's binding must use that name.
        _xulRenderContext.refreshBinding("deviceInfo", deviceInfoNode);
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
        super.xulDoAction(source, action, type, command, userdata);

        // Commands are matched by exact string. Anything else is left to the superclass call
        // above.
        if ("on_click_debug".equals(command)) {
            sendDebugEvent();
        } else if ("on_click_update".equals(command)) {
            sendUpdateEvent();
        } else if ("on_click_enter_set".equals(command)) {
            // FLAG_ACTIVITY_NEW_TASK makes the system settings screen start in a task of its own.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            XulDebugAdapter.startActivity(intent);
        }
    }

    private void sendUpdateEvent() {
        XulToast.showToast(_presenter.xulGetContext(), "正在检查升级...");
        // Posts tag 49170 with data false. A tag 49169 message is what noValidVersion turns into
        // the up-to-date toast.
        XulMessageCenter.buildMessage().setTag(49170).setData(false).post();
    }

    /**
     * Returns silently while Logger has no context. Otherwise the feedback toast shows on every
     * click, but the upload runs only when 20 seconds have passed.
     */
    private void sendDebugEvent() {
        if (Logger.SContext == null) {
            return;
        }
    	// Example: lastSendTime 100000 and a click at 115000 give duration 15000, which is below
    	// 20000, so only the toast appears. A click at 121000 gives 21000, so it uploads.
    	long duration = XulTime.currentTimeMillis() - lastSendTime;
		XulToast.showToast(_presenter.xulGetContext(), LanguageHelper.getText("debug_page_seed_feedback"));
    	if (duration >= TimeUnit.SECONDS.toMillis(20)) {
			// The timestamp is updated before the dump and upload, so a failure inside them still
			// starts a new 20-second window.
			lastSendTime = XulTime.currentTimeMillis();
			dumpSystemInfo();
			// Same shape as DebugHelper's error upload, but with its own code, the loopback
			// address in place of the update URL, and the type "debug".
			Logger.trigger(new PullInfo(
					"110110110",
                    "user debug data",
                    SystemUtil.getNetType(),
                    "127.0.0.1",
                    "200",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "debug"
            ), 3);
		}
    }

    /**
     * Logs the same device and storage facts as DebugHelper, then the video-cache size, the newest
     * cached schedules and, when any exist, every cached video file path.
     */
    private void dumpSystemInfo() {
        XulLog.d(TAG, "mac:" + DeviceInfo.getDeviceId());
        XulLog.d(TAG, "app_version:" + AppVersion.getVersion());
        XulLog.d(TAG, "android_version:" + Build.VERSION.RELEASE);
        XulLog.d(TAG, "manufacture:" + Build.MANUFACTURER);
        XulLog.d(TAG, "model:" + Build.MODEL);
        XulLog.d(TAG, "sd size :" + XulSystemUtil.formatSize(FileUtil.getTotalSize(Environment.getDataDirectory())));
        XulLog.d(TAG, "sd available size :" + XulSystemUtil.formatSize(FileUtil.getAvailableSize(Environment.getDataDirectory())));
        XulLog.d(TAG, "video cache size :" + XulSystemUtil.formatSize(VideoCacheHelper.INSTANCE.getVideoCacheDirSize()));

        List<Pair<String, String>> keyList = new ArrayList<>();
        List<ScheduleList> all = DataSupport.findAll(ScheduleList.class);
        // Sorts by tag in descending string order, so equal-length numeric tags come newest first.
        // A null entry or null tag compares as equal.
        Collections.sort(all, new Comparator<ScheduleList>() {
            @Override
            public int compare(ScheduleList lhs, ScheduleList rhs) {
                if (lhs == null || rhs == null || lhs.getTag() == null || rhs.getTag() == null) {
                    return 0;
                }
                return rhs.getTag().compareTo(lhs.getTag());
            }
        });

        XulDataNode result = XulDataNode.obtainDataNode("result");
        for (ScheduleList scheduleList : all) {
            String tag = scheduleList.getTag();
            // Rows with no persisted node, or with an empty one, are skipped and do not count
            // toward the limit of four.
            XulDataNode node = ScheduleCacheManager.loadPersistentXulDataNode(tag);
            if (node == null || !node.hasChild()) {
                continue;
            }

            XulDataNode item = result.appendChild("item");
            // The tag is parsed as seconds and multiplied by 1000 for Date. For example, tag
            // "86400" becomes 86400000 ms, formatted as month-day in the default time zone.
            String format = MMDD.format(new Date(XulUtils.tryParseLong(tag) * 1000));
            item.appendChild("date", format);
            item.appendChild("key", tag);

            keyList.add(new Pair<>(format, tag));

            // Stops once four keys are collected. After the sort, these are the four highest tags
            // that have cache data.
            if (keyList.size() >= 4) {
                XulLog.d(TAG, "缓存信息太多，只打印最新的四天数据。");
                break;
            }
        }

        if (keyList.isEmpty()) {
            XulLog.d(TAG, "没有获取到排片缓存信息");
        } else {
            for (Pair<String, String> pair : keyList) {
                // Each node is loaded again. Its contents are printed only when it also has a
                // "list" child; otherwise a no-schedule line is logged.
                XulDataNode dataNode = ScheduleCacheManager.loadPersistentXulDataNode(pair.second);
                if (dataNode != null && dataNode.hasChild() && dataNode.getChildNode("list") != null) {
                    XulLog.d(TAG, pair.first + " : ");
                    SystemUtil.printXulDataNode(dataNode);
                } else {
                    XulLog.d(TAG, pair.first + " has no schedule info. ");
                }
            }

            // Video file paths are logged only when at least one schedule key was found.
            List<File> videoFile = VideoCacheHelper.INSTANCE.getAllVideoFile();
            XulLog.d(TAG, "all file:");
            for (File file : videoFile) {
                XulLog.d(TAG, file.getAbsolutePath());
            }
        }
    }

    /**
     * Receives messages posted with tag 49169 through the XulSubscriber annotation, and ignores
     * their data.
     */
    @XulSubscriber(tag = 49169)
    private void noValidVersion(Object data) {
        XulToast.showToast(_presenter.xulGetContext(), "当前已经是最新版本。");
    }

    @Override
    public String getPageType() {
        return "p_schedule_debug";
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    @Override
    public String getEventSource() {
        return PAGE_ID;
    }

    /**
     * MM-dd pattern used for schedule dates in the dump. It uses the default locale and time zone.
     */
    static final SimpleDateFormat MMDD = new SimpleDateFormat("MM-dd");
    static final SimpleDateFormat HHMMSS = new SimpleDateFormat("HH:mm:ss");
}
