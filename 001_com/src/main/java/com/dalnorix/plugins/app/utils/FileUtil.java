/*
 * Static file helpers: copying a stream into a file, recursive deletion, renaming within a
 * directory, comparing stream sizes, formatting a modification time, reading the free and total
 * space of a file system through StatFs, and scaling a byte count to KB or MB. Each method stands
 * alone, and no state is shared.
 */
package com.dalnorix.plugins.app.utils;

import android.os.Build;
import android.os.StatFs;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileUtil {
    public static final String TAG = "FileUtil";

    /**
     * Deletes any existing target first, then copies in 4096-byte chunks until read returns -1.
     * The input stream is left open for its caller. Any IOException is logged and gives false.
     */
    public static boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            if (destFile.exists()) {
                destFile.delete();
            }

            FileOutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                // Flush and sync push the written bytes to storage before close; a failed sync is
                // ignored.
                out.flush();
                try {
                    out.getFD().sync();
                } catch (IOException e) {
                }
                out.close();
            }
            return true;
        } catch (IOException e) {
            XulLog.d(TAG, "" + (e.getCause() != null ? e.getCause().toString() : e.toString()));
            return false;
        }
    }

    public static boolean delete(String path) {
        return delete(new File(path));
    }

    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return file.delete();
        } else {
            return deleteDir(file);
        }
    }

    /**
     * Deletes children first because a directory is removed only when it is empty. Child results
     * are ignored, so the final dir.delete() decides the outcome.
     */
    private static boolean deleteDir(File dir) {
        boolean isSuccess = false;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    delete(file);
                }
            }
            isSuccess = dir.delete();
        }
        return isSuccess;
    }

    /**
     * Compares what available() reports for each stream, not their full lengths. Null streams or
     * an IOException give false.
     */
    public static boolean isSameLengthFile(InputStream lStream, InputStream rStream) throws IOException {
        boolean res = false;
        if (lStream != null && rStream != null) {
            try {
                int len1 = lStream.available();
                int len2 = rStream.available();
                if (len1 == len2) {
                    res = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * A missing file reports 0, which formats as the epoch in the default time zone.
     */
    public static String fileLastModifiedTime(File file) {
        Calendar cal = Calendar.getInstance();
        long time = file.lastModified();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        cal.setTimeInMillis(time);
        return formatter.format(cal.getTime());
    }

    /**
     * 重命名文件
     *
     * @param file 被修改的文件
     * @param newName 文件新名称
     * @return 是否成功
     */
    public static boolean renameFile(File file, String newName) {
        // Keeps the file in its own directory and refuses when the target name already exists
        // there.
        if (null != file && file.exists()) {
            // 新的文件名
            File parent = file.getParentFile();
            File newFile = new File(parent, newName);
            if (!newFile.exists()) {
                return file.renameTo(newFile);
            }
        }
        return false;
    }

    /**
     * Bytes usable by the app are block size times available blocks, read with the long getters
     * from API 18 on. Example: 4096-byte blocks with 250000 free give 1024000000. A null or
     * missing path gives 0.
     */
    public static long getAvailableSize(File file) {
        if (null == file || !file.exists()) {
            return 0;
        }
        StatFs localStatFs = new StatFs(file.getPath());
        if (Build.VERSION.SDK_INT >= 18) {
            long blockSize, blockCount;
            blockSize = localStatFs.getBlockSizeLong();
            blockCount = localStatFs.getAvailableBlocksLong();
            return blockSize * blockCount;
        } else {
            long blockCount, blockSize;
            blockCount = localStatFs.getAvailableBlocks();
            blockSize = localStatFs.getBlockSize();
            return blockCount * blockSize;
        }
    }

    /**
     * Same calculation over all blocks, giving the file system's total size.
     */
    public static long getTotalSize(File file) {
        if (null == file || !file.exists()) {
            return 0;
        }
        StatFs localStatFs = new StatFs(file.getPath());
        if (Build.VERSION.SDK_INT >= 18) {
            long blockSize, blockCount;
            blockSize = localStatFs.getBlockSizeLong();
            blockCount = localStatFs.getBlockCountLong();
            return blockSize * blockCount;
        } else {
            long blockCount, blockSize;
            blockCount = localStatFs.getBlockCount();
            blockSize = localStatFs.getBlockSize();
            return blockCount * blockSize;
        }
    }

    /**
     * Divides by 1024 at most twice with integer division, so fractions drop and nothing goes past
     * MB; below 1024 the unit is empty. Example: 1572864 gives 1536 KB, then 1 MB, returned as "1"
     * and "MB". Large values are grouped in threes with the locale's separator.
     */
    public static String[] fileSize(long size) {
        String procUnit = "";
        if (size >= 1024) {
            procUnit = "KB";
            size = size / 1024;
            if (size >= 1024) {
                procUnit = "MB";
                size = size / 1024;
            }
        }
        DecimalFormat formatter = new DecimalFormat();
        formatter.setGroupingSize(3);
        String result[] = new String[2];
        result[0] = formatter.format(size);
        result[1] = procUnit;
        return result;
    }
}
