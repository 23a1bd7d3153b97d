/*
 * Static entry point for the debug screens. register() first registers each debug behavior's
 * factory and then maps page ids to a layout file and a behavior name in UiManager. For several
 * pages it picks a vertical layout variant when SystemUtil.isHorizontal() is false. dumpErrorInfo
 * writes device and storage details to the log and then triggers a Logger upload tagged "error",
 * but only once Logger has a context.
 */
package com.dalnorix.evs.debug;

import android.os.Build;
import android.os.Environment;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.schedulingcontrol.page.PaiPianHomeBehavior;
import com.dalnorix.evs.utils.DeviceInfo;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.PullInfo;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;

public class DebugHelper {
    public static final String TAG = "DebugHelper";


    /**
     * Private constructor: all members are static.
     */
    private DebugHelper() {

    }

    /**
     * Factories are registered before the page table is filled. Orientation is read once, at the
     * moment this runs, to choose between horizontal and "_v" layouts.
     */
    public static void register() {
        PluginResetPage.register();
        InfoDialogBehavior.register();
        PaiPianCacheDebugPage.register();
        VideoPreviewBehavior.register();
        ScheduleRecordBehavior.register();
        PaiPianHomeBehavior.register();
        DebugLoggerBehavior.register();
        DebugCenterBehavior.register();
        ScheduleDownloaderBehavior.register();
        PaipianDebugBehavior.register();
        ImagePreviewBehavior.register();

        // 插件刷新页
        UiManager.addUiPage("page_plugin_list",
                "debug/xul_debug_page.xml", "com.dalnorix.evs.debug.PluginResetPage");
        // 支持信息页
        UiManager.addUiPage("page_info_dialog",
                "debug/xul_debug_page.xml", "com.dalnorix.evs.debug.InfoDialogBehavior");
        // 调试页
        UiManager.addUiPage("page_paipian_cache",
                "debug/xul_debug_page.xml", "com.dalnorix.evs.debug.PaiPianCacheDebugPage");


        // The video preview page uses one layout regardless of orientation.
        UiManager.addUiPage("page_video_preview",
                "debug/xul_paipian_debug.xml", "com.dalnorix.evs.debug.VideoPreviewBehavior");

        UiManager.addUiPage("page_schedule_record",
                SystemUtil.isHorizontal() ? "debug/xul_debug_page.xml" : "debug/xul_debug_page_v.xml",
                "com.dalnorix.evs.debug.ScheduleRecordBehavior");

        UiManager.addUiPage("page_paipian_home",
                SystemUtil.isHorizontal() ? "debug/xul_paipian_home_page.xml" : "debug/xul_paipian_home_page_v.xml",
                "com.dalnorix.evs.schedulingcontrol.page.PaiPianHomeBehavior");

        // The logger page takes its id, both layout names and its behavior name from
        // DebugLoggerBehavior's constants rather than literals.
        UiManager.addUiPage(DebugLoggerBehavior.PAGE_ID,
                SystemUtil.isHorizontal() ? DebugLoggerBehavior.XUL_LAYOUT_FILE : DebugLoggerBehavior.XUL_LAYOUT_FILE_V,
                DebugLoggerBehavior.NAME);

        UiManager.addUiPage(DebugCenterBehavior.PAGE_ID, DebugCenterBehavior.XUL_LAYOUT_FILE, DebugCenterBehavior.NAME);
        UiManager.addUiPage("page_schedule_downloader",
                SystemUtil.isHorizontal() ? "debug/xul_debug_page.xml" : "debug/xul_debug_page_v.xml",
                "ScheduleDownloaderBehavior");
        UiManager.addUiPage(PaipianDebugBehavior.PAGE_ID, PaipianDebugBehavior.XUL_LAYOUT_FILE, PaipianDebugBehavior.NAME);
        UiManager.addUiPage(ImagePreviewBehavior.PAGE_ID, ImagePreviewBehavior.XUL_LAYOUT_FILE, ImagePreviewBehavior.NAME);
    }

    /**
     * Does nothing while Logger.SContext is null, so it can be called before Logger has been given
     * a context.
     */
    public static void dumpErrorInfo() {
        if (Logger.SContext != null) {
            dumpSystemInfo();
            // The PullInfo carries a numeric code, a description, the current network type,
            // AppVersion's N1A URL, "200", seven empty fields and the type "error". The code and
            // the trailing 3 are passed through as given.
            Logger.trigger(new PullInfo(
                    "110110111",
                    "app error data",
                    SystemUtil.getNetType(),
                    AppVersion.getN1AUrl(),
                    "200",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "error"
            ), 3);
        }
    }

    /**
     * Each value goes to XulLog at debug level. Both "sd" sizes are measured on
     * Environment.getDataDirectory() and formatted by XulSystemUtil.formatSize.
     */
    private static void dumpSystemInfo() {
        XulLog.d(TAG, "mac:" + DeviceInfo.getDeviceId());
        XulLog.d(TAG, "app_version:" + AppVersion.getVersion());
        XulLog.d(TAG, "android_version:" + Build.VERSION.RELEASE);
        XulLog.d(TAG, "manufacture:" + Build.MANUFACTURER);
        XulLog.d(TAG, "model:" + Build.MODEL);
        XulLog.d(TAG, "sd size :" + XulSystemUtil.formatSize(FileUtil.getTotalSize(Environment.getDataDirectory())));
        XulLog.d(TAG, "sd available size :" + XulSystemUtil.formatSize(FileUtil.getAvailableSize(Environment.getDataDirectory())));
    }
}
