/*
 * Keeps one process-wide helper that decides when to ask the "UpgradeProvider" data source for
 * upgrade info and shows the upgrade dialog when a non-empty type comes back. Checks come from
 * three sources: a single-thread scheduler polling once a second, a page-open message (tag 49155)
 * and a manual-check message (tag 49170). preCheckTime and nextCheckTime are shared between these
 * and throttle them. When nothing is available, or the query fails, a tag 49169 message is posted.
 * It also owns the fixed download file path and the checks on whether a downloaded package is
 * worth installing and whether there is enough free space.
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

public class UpgradeHelper {

    private static final String UPGRADE_NAME = "upgrade";
    /**
     * Private app directory named "upgrade"; the downloaded package always lands at evs_tmp.apk
     * inside it.
     */
    private static final File UPGRADE_DIR = App.getAppContext().getDir(UPGRADE_NAME, Context.MODE_WORLD_READABLE);
    private static final String APK_NAME = "evs_tmp.apk";
    /**
     * Two hours in milliseconds, the interval between timed checks.
     */
    private static final int TWO_HOUR = 2 * 60 * 60 * 1000;
    /**
     * Minimum gap in milliseconds between the last check and a page-open check.
     */
    private static final int FIVE_SECOND = 5 * 1000;
    private static final String TAG = UpgradeHelper.class.getSimpleName();

    public static String CAN_NOT_UPGRADE_TIP = LanguageHelper.getText("upgrade_sdcard_error");

    public File getDownloadFile() {
        return mDownloadFile;
    }

    private File mDownloadFile;
    private final ScheduledExecutorService mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    private XulDataService mCancelDataService;
    /**
     * Timestamp after which the scheduler runs the next timed check.
     */
    private long nextCheckTime;
    private XulDataNode mUpgradeDataNode;
    /**
     * Set when any upgrade dialog is dismissed and never cleared in this class; afterwards
     * page-open checks skip dialogs of type "normal".
     */
    private boolean dialogCancel;
    /**
     * Time of the most recent check, or -1 before the first one; page-open checks are ignored
     * while it is -1.
     */
    private long preCheckTime = -1;


    /**
     * Created when the class is first used, which runs init and starts the scheduler and
     * subscriptions.
     */
    private static final UpgradeHelper ourInstance = new UpgradeHelper();

    public static UpgradeHelper getInstance() {
        return ourInstance;
    }

    private UpgradeHelper() {
        init();
    }

    private void init() {
        XulLog.d(TAG, "upgrade-dir" + UPGRADE_DIR);
        String path = UPGRADE_DIR + File.separator + APK_NAME;
        mDownloadFile = new File(path);
        // 检查时机，1：打开新界面、2：定时（每2个小时检查一次）
        nextCheckTime = XulUtils.timestamp() + TWO_HOUR;
        // Starts 20 seconds after creation and then runs every second. The first run always
        // checks, because preCheckTime is still -1. Later runs check only once nextCheckTime has
        // passed, which pushes it two hours ahead.
        mScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
//                每2个小时检查一次
                long currTimeMillis = XulUtils.timestamp();
                if (preCheckTime == -1 || currTimeMillis - nextCheckTime > 0) {
                    nextCheckTime = currTimeMillis + TWO_HOUR;
                    XulLog.d(TAG, "定时任务 checkUpgrade");
                    checkUpgrade(false);
                }
            }
        }, 20, 1, TimeUnit.SECONDS);

//        注册订阅者
        XulMessageCenter.getDefault().register(this);
    }

    // 检查升级
    private void checkUpgrade(final boolean openPageTrigger) {
        // Stamped before the query is sent, so page-open checks within the next five seconds are
        // ignored even while this one is pending.
        preCheckTime = XulUtils.timestamp();
        XulDataService dataService = xulGetCancelDataService();
        // The same data service is reused for every check, and cancelClause is called on it before
        // each new query is issued.
        dataService.cancelClause();
        dataService.query("UpgradeProvider").exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int errCode, XulDataNode data) {
                mUpgradeDataNode = data;
                if (mUpgradeDataNode == null) {
                    XulLog.e(TAG, "upgradeData is null");
                    callbackHasNoUpdate();
                } else {
                    String type = mUpgradeDataNode.getChildNodeValue("type");
                    if (TextUtils.isEmpty(type)) {
                        XulLog.e(TAG, "upgradeData type is null");
                        callbackHasNoUpdate();
                    } else {
                        XulLog.d(TAG, "checkUpgrade openPageTrigger = " + openPageTrigger + " type =" + type + " dialogCancel =" + dialogCancel);
                        // Only a page-open check of type "normal" after a dismissal is suppressed;
                        // timed and manual checks, and any other type, still show the dialog.
                        if (openPageTrigger && type.equals("normal") && dialogCancel) {
                            XulLog.d(TAG, "之前已经取消过，进新界面不弹出");
                        } else {
                            //显示更新的界面
                            showUpgradeDialog();
                        }
                    }


                }
            }

            @Override
            public void onError(XulDataService.Clause clause, int errCode) {
                super.onError(clause, errCode);
                callbackHasNoUpdate();
            }
        });
    }


    @XulSubscriber(tag = 49155)
    private void pollingCheck(Object object) {
        if (preCheckTime == -1) {
            XulLog.d(TAG, "还未进行第一次定时检查，先检查后，再进行页面接受逻辑");
        } else {
            long delta = XulUtils.timestamp() - preCheckTime;
            XulLog.d(TAG, "接收到pollingCheck delta =" + delta);
            // Example: last check at t, page-open message at t + 3000 ms is ignored, at t + 6000
            // ms a new check runs.
            if (delta > FIVE_SECOND) {
                checkUpgrade(true);
            }
        }

    }

    @XulSubscriber(tag = 49170)
    private void checkUpdateManual(Object o) {
        checkUpgrade(false);
    }


    private void callbackHasNoUpdate() {
        XulMessageCenter.buildMessage().setTag(49169).post();
    }

    private void showUpgradeDialog() {
        // Takes the node now, so a later check reassigning mUpgradeDataNode does not change what
        // this dialog shows; a clone is passed as the dialog's data.
        final XulDataNode upgradeData = mUpgradeDataNode;
        App.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                PluginBaseBehavior.dialog(2, UpgradeDialog.PAGE_ID)
                        .extInfo(upgradeData.makeClone()).label(UPGRADE_NAME)
                        .onDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogCancel = true;
                            }
                        }).show();

            }
        });
    }

    /**
     * 检查下载路径下面是否存在可安装的升级包，不可安装的包会被删除
     *
     * @param context
     */
    public boolean checkExistApk(Context context) {
        // Returns true only when the file parses as a package and that package is installed with a
        // lower versionCode. A parse failure, or a package not newer than the installed one,
        // deletes the file. An exception while checking returns false and keeps the file.
        if (mDownloadFile != null && mDownloadFile.exists()) {
            XulLog.d(TAG, "发现存在apk下载包" + mDownloadFile.getName());
            try {
                String apkPath = mDownloadFile.getAbsolutePath();
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                if (packageInfo == null) {
                    boolean deleteSucceed = FileUtil.delete(mDownloadFile.getPath());
                    XulLog.d(TAG, "apk parse failed, delete=" + deleteSucceed);
                    return false;
                }
                String packageName = packageInfo.packageName;
                int versionCode = packageInfo.versionCode;
                // installationStatus also returns false when no installed app has this package
                // name, so such a file is deleted too.
                if (installationStatus(pm, packageName, versionCode)) {
                    return true;
                } else {
                    boolean deleteFolderSucceed = FileUtil.delete(mDownloadFile.getPath());//delete It
                    XulLog.d(TAG, "check Update success, FileTools.deleteFolder=" + deleteFolderSucceed);
                }
            } catch (Exception e) {
                XulLog.i(TAG, "发现apk后缀的包 解析出错" + e, e);
            }
        }
        return false;
    }


    private XulDataService xulGetCancelDataService() {
        // Created lazily and then kept for every later check.
        if (mCancelDataService == null) {
            mCancelDataService = XulDataService.obtainDataService();
        }
        return mCancelDataService;
    }

    /**
     * check apk add or unstall or equal ?
     *
     * @param pm
     * @param packageName packageName
     * @param versionCode versionCode
     * @return true 有升级  false 不升级
     */
    private boolean installationStatus(PackageManager pm, String packageName, int versionCode) {
        Log.i(TAG, "传入的packageName" + packageName + " 传入的versionCode" + versionCode);
        List<PackageInfo> pakageinfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        // Scans all installed packages for a matching name: archive versionCode 12 against
        // installed 10 gives true, 10 against 10 gives false.
        for (PackageInfo pi : pakageinfos) {
            String pi_packageName = pi.packageName;
            int pi_versionCode = pi.versionCode;
            if (packageName.equals(pi_packageName)) {
                if (versionCode <= pi_versionCode) {
                    //已经安装的版本，可以删除该apk
                    Log.i(TAG, "已经安装的版本，可以删除该apk");
                    return false;
                } else if (versionCode > pi_versionCode) {
                    Log.i(TAG, "已经安装，有更新");
                    return true;
                }
            }
        }
        Log.i(TAG, "未找到与本包相同的应用");
        return false;
    }

    /**
     * 磁盘空间大小够不够下载apk
     *
     * @return
     */
    public static boolean isApkCanDown() {
        int freeMB = (int) getAvailableInternalMemorySize();
        XulLog.i(TAG, "free Size=" + freeMB + "MB");
        // Free space must exceed 20 MB for a download.
        int MIN_DISK_SPACE_DOWNLOAD = 50 - 30;
        return MIN_DISK_SPACE_DOWNLOAD < freeMB;
    }

    private static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Two 10-bit shifts turn bytes into whole megabytes: 2,147,483,648 bytes gives 2048.
        return (availableBlocks * blockSize) >> 10 >> 10;
    }

    /**
     * 磁盘空间大小够不够安装
     */

    public static boolean isApkCanInstall() {
        int freeMB = (int) getAvailableInternalMemorySize();
        // Free space must exceed 70 MB for an install.
        int MIN_DISK_SPACE_INSTALL = 100 - 30;
        return MIN_DISK_SPACE_INSTALL < freeMB;
    }

    /**
     * Stops future scheduled checks and stops message delivery to this helper.
     */
    public void destory() {
        if (mScheduledExecutor != null) {
            mScheduledExecutor.shutdown();
        }
        XulMessageCenter.getDefault().unregister(this);
    }
}
