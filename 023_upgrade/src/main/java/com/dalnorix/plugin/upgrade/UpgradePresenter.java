/*
 * Handles the upgrade dialog's actions: it keeps the upgrade node given by start, treats type
 * "force" as forced mode, and drives the view through its state changes. startDownLoad first
 * reuses an already downloaded package if the helper judges it installable; otherwise it checks
 * free space and downloads to the helper's fixed file path. In both cases the system package
 * installer is launched on that file once it is ready. Download callbacks are requested on the
 * main thread, where they update the view.
 */
package com.dalnorix.plugin.upgrade;

import android.content.Intent;
import android.net.Uri;

import com.dalnorix.evs.App;
import com.dalnorix.plugins.app.utils.DownloadListener;
import com.dalnorix.plugins.app.utils.DownloadTask;
import com.dalnorix.plugins.app.utils.FileDownloader;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;

public class UpgradePresenter implements UpgradeContract.Presenter {

    private static final String TAG = UpgradePresenter.class.getSimpleName();
    private UpgradeContract.View mView;
    /**
     * Value of the node's "type" child, set by start; forceMode reads it, so it must run before
     * the download methods.
     */
    private String type;
    private XulDataNode mData;
    private DownloadTask task;

    public UpgradePresenter(UpgradeContract.View view) {
        this.mView = view;
    }

    @Override
    public void start(XulDataNode dataNode) {
        mData = dataNode;
        type = dataNode.getChildNodeValue("type");
        if (forceMode()) {
            mView.setForceUpdate();
        }

        mView.refreshUpgradeInfo(dataNode);
    }

    @Override
    public boolean installApk(String apk_path) {
        boolean flag = true;
        XulLog.d(TAG, "installApk, apk_path=" + apk_path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File appFile = new File(apk_path);
        // Makes the file readable and executable by everyone but writable only by its owner, the
        // two setWritable calls first clearing and then restoring owner write.
        appFile.setExecutable(true, false);
        appFile.setWritable(false, false);
        appFile.setWritable(true, true);
        appFile.setReadable(true, false);
        Uri uri = Uri.fromFile(appFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            // Returns false when launching the installer throws; it returns true otherwise, before
            // any installation result is known.
            App.getAppContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    @Override
    public boolean forceMode() {
        return "force".equals(type);
    }

    @Override
    public void startDownLoad() {
        // Reusing an existing valid file skips the download: the view jumps straight to 100% and
        // finished, then the installer is launched.
        if (UpgradeHelper.getInstance().checkExistApk(App.getAppContext())) {
            mView.setDownLoadMode();
            mView.setProgressPos(100);
            mView.setDownLoadFinish();

            if (forceMode()) {
                mView.setForceUpdate();
            }
            installApk(UpgradeHelper.getInstance().getDownloadFile().getAbsolutePath());

        } else {
            boolean canDown = UpgradeHelper.isApkCanDown();
            // When there is not enough space, only a log entry is written and the view stays as it
            // was.
            if (!canDown) {
                XulLog.e(TAG, UpgradeHelper.CAN_NOT_UPGRADE_TIP);
            } else {
                mView.setDownLoadMode();
                download();
            }
        }
    }

    @Override
    public void stopDownLoad() {
        // Does nothing if no download was started.
        if (task != null) {
            task.stop();
        }
    }

    private void download() {
        String url = mData.getChildNodeValue("url");
        task = new DownloadTask.Builder()
                .setUrl(url)
                .setStorePath(UpgradeHelper.getInstance().
                        getDownloadFile().getAbsolutePath())
                .postCallbackAtMainThread(true)
                .setDownloadListener(new DownloadListener() {
                    @Override
                    public void onStart(DownloadTask task) {
                    }

                    @Override
                    public void onStop(DownloadTask task) {
                    }


                    @Override
                    public void onError(DownloadTask task, int code) {
                        mView.setDownLoadErrorMode();
                    }

                    @Override
                    public void onSuccess(DownloadTask task) {
                        mView.setDownLoadFinish();
                        if (forceMode()) {
                            mView.setForceUpdate();
                        }
                        installApk(UpgradeHelper.getInstance().getDownloadFile().getAbsolutePath());

                    }

                    @Override
                    public void onProgress(DownloadTask task, float percent) {
                        // The float percent is truncated: 39.7 shows as 39.
                        mView.setProgressPos((int) percent);
                    }
                })
                .build();
        FileDownloader.getInstance().addTask(task);
    }


}
