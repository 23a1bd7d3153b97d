/*
 * Locates gasket video files in a disk cache directory, each named after its content id in upper
 * case. preloadVideo queues a download with GasketContentDownloader unless the file already
 * exists. getTempFile gives a partner file with a .temp suffix and enableTempFile renames it to
 * the final name, so checkReady and getFile, which look only for the final name, do not see a file
 * still marked temp.
 */
package com.dalnorix.evs.schedulingcontrol.gaskets.cache;

import com.dalnorix.evs.App;
import com.dalnorix.evs.schedulingcontrol.content.helper.GasketContentDownloader;
import com.dalnorix.plugins.app.utils.FileUtil;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;

import java.io.File;
import java.io.IOException;

public class GasketVideosCache {

    public static final String TAG = "GasketVideosCache";

    private static final String GASKET_CACHE_NAME = "gasket_video_dir";

    private static final String TEMP_POSTFIX = ".temp";

    private static final File CACHE_DIR = XulSystemUtil.
            getDiskCacheDir(App.getAppContext(), GASKET_CACHE_NAME);


    private GasketVideosCache() {
    }

    public static void preloadVideo(String cid, String url) {
        if (checkReady(cid)) {
            XulLog.d(TAG, "file exist, cancel.");
            return;
        }
        GasketContentDownloader.INSTANCE.addTask(cid, url);
    }

    public static boolean checkReady(String cid) {
        File file = getFile(cid);
        return file != null;
    }

    public static File getFile(String cid) {
        File videoFile = new File(CACHE_DIR, getFileName(cid));
        return videoFile.exists() ? videoFile : null;
    }

    private static String getFileName(String cid) {
        // Upper-casing makes ids that differ only in case share one file: ab12 and AB12 both map
        // to AB12.
        return cid.toUpperCase();
    }

    /**
     * 获取临时文件，文件名在正式文件名后拼接temp
     */
    public static File getTempFile(String cid) throws IOException {
        String fileName = getFileName(cid) + TEMP_POSTFIX;
        File temp = new File(CACHE_DIR, fileName);
        if (!temp.exists()) {
            temp.createNewFile();
        }
        return temp;
    }

    public static void enableTempFile(File tempFile) {
        String originName = tempFile.getName();
        if (originName.endsWith(TEMP_POSTFIX)) {
            // replace removes every .temp occurrence in the name, not only the trailing one.
            FileUtil.renameFile(tempFile, originName.replace(TEMP_POSTFIX, ""));
        }
    }
}
