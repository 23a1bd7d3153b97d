/*
 * Fetches launch info from the WelcomeProvider data service and downloads each URL listed under
 * its "vodUrls" child into a private cache directory. When a download finishes, the file is handed
 * to BootFileHelper and the root's timing attributes are stored as global settings. The callback
 * empties the cache first. countNode then queues one task per URL on a single-thread executor, and
 * the shared download listener reports back. dataNode holds the latest non-empty result, and
 * counter tracks the URLs still outstanding. The settings are written only when that count reaches
 * zero.
 */
package com.dalnorix.plugin.manager;

import android.text.TextUtils;

import com.norrebex.service.aidl.BootFileHelper;
import com.dalnorix.evs.App;
import com.dalnorix.evs.download.DownloadHelper;
import com.dalnorix.evs.download.DownloadListener;
import com.dalnorix.evs.download.DownloadTask;
import com.dalnorix.evs.download.StreamFileDownloader;
import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class LaunchInfoDataHelper {
    public static final String TAG = "LaunchInfoDataHelper";

    /**
     * Suffix on the file a download writes into; enableTempFile strips it to give the final name
     * that checkReady looks for.
     */
    private static final String TEMP_POSTFIX = ".temp";
    private static final String LAUNCH_INFO_CACHE_NAME = "launch_info_dir";
    /**
     * Resolved once when the class initialises, so the application context must already exist the
     * first time this class is touched.
     */
    private static final File CACHE_DIR = XulSystemUtil.getDiskCacheDir(App.getAppContext(), LAUNCH_INFO_CACHE_NAME);

    private static final LaunchInfoDataHelper ourInstance = new LaunchInfoDataHelper();
    /**
     * Last non-empty root returned by the fetch; onFinished passes it to saveLogic so the settings
     * come from the same response as the URLs.
     */
    private XulDataNode dataNode;
    /**
     * One worker thread, so the existence check and temp-file creation for each URL run one at a
     * time, in submission order.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * URLs queued but not yet settled. It is reset in countNode and decremented when a file
     * already exists, when temp-file creation throws, or when a download finishes.
     */
    private AtomicInteger counter = new AtomicInteger(0);

    public static LaunchInfoDataHelper getInstance() {
        return ourInstance;
    }

    private LaunchInfoDataHelper() {
    }

    public void fetchLaunchData() {
        XulDataService
                .obtainDataService()
                .query("com.dalnorix.plugin.manager.WelcomeProvider")
                .where(DataProvider.DK_TYPE).is("fetchLaunchInfoData")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause query, int err, XulDataNode root) {
                        super.onResult(query, err, root);
                        // An empty response returns early, keeping the previous dataNode and
                        // cached files.
                        if (root.size() == 0) {
                            return;
                        }

                        dataNode = root;
                        //删除所有启动视频封面
                        File[] files = CACHE_DIR.listFiles();
                        for (File file : files) {
                            XulLog.d(TAG, "del file =" + file.toString());
                            FileUtil.delete(file);
                        }

                        XulDataNode vodUrls = root.getChildNode("vodUrls");

                        countNode(vodUrls);
                    }

                    @Override
                    public void onError(XulDataService.Clause query, int err) {
                        super.onError(query, err);
                    }
                });
    }

    /**
     * Writes the settings only once counter is zero, meaning the last outstanding URL has settled.
     * With three URLs, the first two onFinished calls leave 2 and then 1 and return here; the
     * third brings it to 0 and saves.
     */
    private void saveLogic(XulDataNode data) {
        if (data == null) {
            return;
        }

        if (counter.get() != 0) {
            return;
        }

        // Both attributes are read from the root node, not from the vodUrls child.
        String lastEditTime = data.getAttributeValue("lastEditTime");
        String picDisplayDuration = data.getAttributeValue("picDisplayDuration");
        EnvironmentsProvider.insertGlobalSetting("launchVideoEditTime", lastEditTime);
        EnvironmentsProvider.insertGlobalSetting("launchPicDisplayTime", picDisplayDuration);
    }

    private void countNode(XulDataNode vodUrls) {
        if (vodUrls == null) {
            return;
        }
        // Reset before counting so a count left over from an earlier fetch does not carry into
        // this one.
        counter.set(0);
        for (XulDataNode child = vodUrls.getFirstChild(); child != null; child = child.getNext()) {
            XulLog.d(TAG, "counter++" + child.getValue());
            // Each child is counted and then submitted, so counter is raised once for every task
            // handed to the executor.
            counter.incrementAndGet();
            addTask(child.getValue());
        }

    }

    private void addTask(final String url) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    //1. 判断是否已经存在
                    if (checkReady(url)) {
                        XulLog.d(TAG, "已经下载，取消任务。");
                        counter.decrementAndGet();
                        return;
                    }
                    // Creates an empty "<md5>.temp" file if none exists; its path becomes the
                    // download target.
                    File file = getTempFile(url);

                    String filePath = file == null ? null : file.getAbsolutePath();
                    if (TextUtils.isEmpty(filePath)) {
                        XulLog.e(TAG, "下载文件路径为空");
                        return;
                    }
                    if (TextUtils.isEmpty(url)) {
                        XulLog.e(TAG, "下载地址不存在");
                        return;
                    }

                    //2. 执行下载
                    DownloadTask task = DownloadHelper.createTask(XulUtils.calMD5(url), url, filePath, listener);
                    StreamFileDownloader.INSTANCE.addTask(task);
                } catch (IOException e) {
                    e.printStackTrace();
                    // createNewFile failed, so the URL is settled here so that counter can still
                    // reach zero.
                    counter.decrementAndGet();
                }
            }
        });
    }

    /**
     * True only when the final file, not the temp file, exists in the cache directory.
     */
    private boolean checkReady(String url) {
        File file = getFile(url);
        return file != null;
    }

    private File getFile(String url) {
        File file = new File(CACHE_DIR, getFileName(url));
        file = file.exists() ? file : null;
        return file;
    }

    /**
     * The name is the URL's MD5 plus ".temp". An existing temp file is reused rather than
     * recreated, and failure to create it propagates as IOException.
     */
    private File getTempFile(String url) throws IOException {
        String fileName = getFileName(url) + TEMP_POSTFIX;
        File file = new File(CACHE_DIR, fileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * The same URL always maps to the same MD5 name, which links checkReady, getTempFile and the
     * task id.
     */
    private String getFileName(String url) {
        String md5 = XulUtils.calMD5(url);
        XulLog.d(TAG, "url md5 = " + md5);
        return md5;
    }

    /**
     * Renames "abc.temp" to "abc". String.replace removes every occurrence of ".temp", not only
     * the trailing one.
     */
    private void enableTempFile(File file) {
        String name = file.getName();
        if (name.endsWith(TEMP_POSTFIX)) {
            FileUtil.renameFile(file, name.replace(TEMP_POSTFIX, ""));
        }
    }

    /**
     * Shared by every task from addTask; the task id in the logs is the URL's MD5.
     */
    private DownloadListener listener = new DownloadListener() {
        @Override
        public void onStart(DownloadTask task) {
            super.onStart(task);
            XulLog.d(TAG, task.getTaskId() + " start download...");
        }

        public boolean onTouch(DownloadTask task, long contentLength) {
            // Returns true for every task, whatever the content length.
            return true;
        }

        @Override
        public void onError(DownloadTask task, int errCode, String errMsg) {
            super.onError(task, errCode, errMsg);
            // Only logs the code and message.
            XulLog.e(TAG, "download " + task.getTaskId() + " error, code: " + errCode + " errMsg: " + errMsg);
        }

        @Override
        public void onFinished(DownloadTask task, File file) {
            super.onFinished(task, file);
            XulLog.d(TAG, "download onFinished" + task.getTaskId());
            // Decremented before saveLogic runs, so the call for the last finished download sees
            // zero.
            counter.decrementAndGet();
            XulLog.d(TAG, "start sync boot animation video");
            // Passing false for ownerOnly grants execute and read permission to all users before
            // the path is passed on.
            file.setExecutable(true, false);
            file.setReadable(true, false);
            BootFileHelper bootFileHelper = new BootFileHelper();
            // Hands over the downloaded file's absolute path together with the fixed target
            // "/data/animation.mp4".
            bootFileHelper.syncBootAnimation(file.getAbsolutePath(), "/data/animation.mp4");
            saveLogic(dataNode);
        }
    };

    /**
     * Opens oldFile as a stream, copies it to newDir through FileUtil.copyToFile, and logs whether
     * the copy succeeded.
     */
    private void copyFolder(File oldFile, File newDir) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(oldFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        XulLog.d(TAG, "copyFolder = " + "oldFile" + oldFile.toString() + " new File = " + newDir.toString());
        boolean result = FileUtil.copyToFile(in, newDir);
        if (result) {
            XulLog.d(TAG, "保存成功");
        } else {
            XulLog.d(TAG, "保存失败");
        }
    }
}
