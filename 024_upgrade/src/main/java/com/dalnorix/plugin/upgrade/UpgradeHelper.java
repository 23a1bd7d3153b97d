/*
 * Checks for app upgrades on a schedule or when a polling message arrives, shows the upgrade
 * dialog, and decides whether a downloaded APK should be installed or deleted. A single-thread
 * executor ticks every second and runs checkUpgrade only once the current timestamp passes
 * nextCheckTime. pollingCheck, on the message-center thread, pulls nextCheckTime forward and sets
 * mMode, so these fields are shared between the two threads. checkUpgrade queries UpgradeProvider
 * and stores the result in mUpgradeDataNode, which showUpgradeDialog then passes to the dialog.
 * Static helpers compare free space on the download and data directories against fixed sizes in
 * MB.
 */
package com.dalnorix.plugin.upgrade;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.evs.App;
import com.dalnorix.plugins.app.base.PluginBaseBehavior;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 升级辅助类
 */
public class UpgradeHelper {

    /**
     * Created eagerly, so init, with its executor and message-center registration, runs when the
     * class is first loaded.
     */
    private static final UpgradeHelper ourInstance = new UpgradeHelper();
    private static final String TAG = UpgradeHelper.class.getSimpleName();

    /**
     * Read once when the class loads, so later language changes do not update it.
     */
    public static String CAN_NOT_UPGRADE_TIP = LanguageHelper.getText("upgrade_sdcard_error");

    /**
     * Assigned only in init; checkExistApk and isApkCanDown both rely on this path.
     */
    private File mDownloadFile;
    /**
     * One thread, so scheduled ticks never overlap and checks run one at a time.
     */
    private final ScheduledExecutorService mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    private static final int FIVE_SECOND = 5 * 1000;
    private static final int TWO_HOUR = 2 * 60 * 60 * 1000; //2小时 单位是毫秒
    /**
     * Compared on each tick; pollingCheck sets it to the current time to force a check on the next
     * tick.
     */
    private long nextCheckTime = 0;//下次检测时间
    /**
     * Set when a scheduled check starts; pollingCheck ignores triggers arriving within five
     * seconds of it.
     */
    private long preCheckTime = 0;// 上次检测时间
    private static final String APK_NAME = "evs_tmp.apk";

    private int mMode = 1; // 1定时检测 2轮询触发检测  默认定时检测
    /**
     * Set to true in the dialog's dismiss listener; nothing shown here sets it back to false.
     */
    private boolean dialogCancel; // 升级对话框是否被取消过
    private XulDataService mCancelDataService;
    /**
     * Holds the node from the last successful query; showUpgradeDialog hands the dialog a clone of
     * it.
     */
    private XulDataNode mUpgradeDataNode;

    private UpgradeHelper() {
        init();
    }

    public static UpgradeHelper getInstance() {
        return ourInstance;
    }

    public File getDownloadFile() {
        return mDownloadFile;
    }

    private void init() {
        // Returns an empty string when the external storage directory is null, which selects the
        // private fallback below.
        String externalStorageDirectory = getInnerSDCardPath();
        if (TextUtils.isEmpty(externalStorageDirectory)) {
            // Fallback is the app-private "upgrade" directory, created by getDir if absent.
            externalStorageDirectory = App.getAppContext().getDir("upgrade", Context.MODE_PRIVATE).getAbsolutePath();
        } else {
            System.out.println(TAG + "getExternalStorageDirectory 11::" + externalStorageDirectory );
        }
        System.out.println(TAG + "getExternalStorageDirectory 21::" + externalStorageDirectory );
        // For example, external root "/sdcard" gives "/sdcard/evs_tmp.apk".
        String downloadPath = externalStorageDirectory + File.separator + APK_NAME;
        mDownloadFile = new File(downloadPath);
        // 每两个小时自动检测一次
        nextCheckTime = XulUtils.timestamp() + TWO_HOUR;
        // The first tick runs after 20 s and later ticks 1 s after the previous one ends, so with
        // nextCheckTime at init + 2 h the first automatic check comes about two hours after start.
        mScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                long timestamp = XulUtils.timestamp();
                if (timestamp - nextCheckTime > 0) {
                    // The next deadline is moved before checking, so a failed or silent query
                    // still waits another two hours.
                    nextCheckTime = timestamp + TWO_HOUR;
                    preCheckTime = timestamp;
                    checkUpgrade();
                }
            }
        }, 20, 1, TimeUnit.SECONDS);
        XulMessageCenter.getDefault().register(this); // 注册
    }

    private void checkUpgrade() {
        // Captures the mode that triggered this check and resets it to 1, so only a poll-triggered
        // check counts as mode 2.
        final int mode = mMode;
        mMode = 1;
        // The same data service is reused for every check, and cancelClause is called on it before
        // each new query.
        XulDataService dataService = xulGetCancelDataService();
        dataService.cancelClause();
        dataService
                .query(UpgradeProvider.TARGET_NAME)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode dataNode) {
                        // Errors or an empty result are dropped; no retry happens until the next
                        // deadline.
                        if (errno != 0 || dataNode == null) {
                            return;
                        }
                        mUpgradeDataNode = dataNode;
                        XulLog.d(TAG, "获取到数据");
                        String type = dataNode.getChildNodeValue("type");
                        // For example, a poll-triggered check returning type "normal" after the
                        // user has dismissed the dialog once is skipped; any other type, or a
                        // scheduled check, shows the dialog again.
                        if (mode == 2 && "normal".equals(type) && dialogCancel) {
                            XulLog.d(TAG, "之前已经取消过，进新界面不弹出");
                        } else {
                            showUpgradeDialog();
                        }
                    }
                });
    }

    /**
     * Runs when the message center delivers tag 49155; the data argument is not used.
     */
    @XulSubscriber(tag = 49155)
    private void pollingCheck(Object data) {
        XulLog.d(TAG, "接收到pollingCheck");
        final long preCheckTimeTimeDif = XulUtils.timestamp() - preCheckTime;
        // preCheckTime starts at 0, so the first poll always passes; a poll 3 s after a scheduled
        // check is ignored.
        if (preCheckTimeTimeDif  > FIVE_SECOND) {
            // 让定时任务在下一次执行时立即检测
            nextCheckTime = XulUtils.timestamp();
            mMode = 2;
        }
    }

    private void showUpgradeDialog() {
        // Relies on mUpgradeDataNode being set, which checkUpgrade does before calling this.
        PluginBaseBehavior.dialog(2, "page_upgrade_dialog")
                .extInfo(mUpgradeDataNode.makeClone())
                .label("upgrade")
                .onDismissListener(new DialogInterface.OnDismissListener() { // 取消
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogCancel = true;
                    }
                })
                .show();
    }

    /**
     * 检测是否存在apk包 存在安装 不存在重新下载
     */
    public boolean checkExistApk(Context context) {

        // Returns true only when the downloaded APK should be installed; every false path except a
        // parse exception also deletes the file.
        if (mDownloadFile != null && mDownloadFile.exists()) {
            XulLog.d(TAG, "发现存在apk下载包" + mDownloadFile.getName());
            try {
                String filePath = mDownloadFile.getAbsolutePath();

                // 拿到包管理器
                PackageManager pm = context.getPackageManager();
                // 拿到解析的包: 该包未安装
                PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                // Only an upgrade of this app is installed; a package of another name is deleted.
                if (packageInfo == null || !context.getPackageName().equals(packageInfo.packageName)) {
                    boolean deleteResult = FileUtil.delete(mDownloadFile.getPath());
                    XulLog.d(TAG, "apk parse failed, delete=" + deleteResult);
                    return false;
                }
                String packageName = packageInfo.packageName;
                int versionCode = packageInfo.versionCode;
                // 如果已安装相同或更新的版本则删除下载的安装包，否则进行安装
                boolean isInstalled = installationStatus(pm, packageName, versionCode);
                if (isInstalled) {
                    return true;
                } else {
                    boolean deleteResult = FileUtil.delete(mDownloadFile.getPath());
                    XulLog.d(TAG, "check Update success, FileTools.deleteFolder=" + deleteResult);
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                XulLog.i(TAG, "发现apk后缀的包 解析出错" + e, e);
            }
        }

        return false;
    }

    private XulDataService xulGetCancelDataService() {
        // Created lazily on first use and kept for the lifetime of the singleton.
        if (mCancelDataService == null) {
            mCancelDataService = XulDataService.obtainDataService();
        }
        return mCancelDataService;
    }

    /**
     * 获取内部sd卡路径
     */
    private static String getInnerSDCardPath() {
        File file = Environment.getExternalStorageDirectory();
        String nativePath = "";
        if (null == file) {
            XulLog.d(TAG, "getExternalStorageDirectory null");
        } else {
            nativePath = file.getAbsolutePath();
        }
        return nativePath;
    }

    /**
     * Returns true when the given version should be installed and false when an equal or newer
     * version is already installed.
     */
    private boolean installationStatus(PackageManager pm, String packageName,
                                      int versionCode) {
        // 获取所有应用的包信息
        Log.i(TAG, "传入的packageName" + packageName + " 传入的versionCode" + versionCode);
        // The first installed package with a matching name decides the result; the loop ends at
        // that match.
        List<PackageInfo> pakageinfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pi : pakageinfos) {
            String pi_packageName = pi.packageName;
            int pi_versionCode = pi.versionCode;
            if (packageName.equals(pi_packageName)) {
                if (versionCode <= pi_versionCode) {
                    Log.i(TAG, "已经安装的版本，可以删除该apk");
                    return false;
                } else if (versionCode > pi_versionCode) {
                    Log.i(TAG, "已经安装，有更新");
                    return true;
                }
            }
        }
        Log.i(TAG, "未安装该应用，可以安装");
        return true;
    }

    /**
     * 是否容易下载
     *
     * @return boolean
     */
    public static boolean isApkCanDown() {
        // Checks the directory holding the download file, which may be external storage or the
        // private fallback.
        File downloadDir = getInstance().getDownloadFile().getParentFile();
        StatFs downloadStat = new StatFs(downloadDir.getPath());
        // The cast to long before multiplying avoids int overflow; shifting by 20 converts bytes
        // to MB, e.g. 10,000 blocks of 4096 bytes gives 39 MB.
        int freeSizeM = (int) ((long) downloadStat.getAvailableBlocks() * downloadStat.getBlockSize() >> 10 >> 10);
        XulLog.i(TAG, "free Size=" + freeSizeM + "MB");
        // Download needs more than 20 MB free, so exactly 20 MB fails.
        int apkSizeM = 20;
        return apkSizeM < freeSizeM;
    }

    /**
     * 获取内部存储可用空间，单位MB
     */
    private static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Bytes shifted right by 20 give whole MB, rounded down.
        return availableBlocks * blockSize >> 10 >> 10;
    }

    /**
     * 是否容易安装
     *
     * @return boolean
     */
    public static boolean isApkCanInstall() {
        int freeSizeM = (int) getAvailableInternalMemorySize();
        // Install needs more than 70 MB free on the data directory.
        int apkSizeM = 70;
        return apkSizeM < freeSizeM;
    }

    public void destory() {
        if (null != mScheduledExecutor) {
            // shutdown lets a running tick finish but starts no new ones; init runs only from the
            // constructor, so the schedule never restarts on this instance.
            mScheduledExecutor.shutdown();
        }
        XulMessageCenter.getDefault().unregister(this); // 取消注册
    }
}
