/*
 * Keeps pending uploads on disk as one folder per UploadInfo under a logCatCache directory: a file
 * named key_name holds the raw bytes and a file named UploadInfo holds the serialized info object.
 * saveZipFile writes such a folder and evicts the oldest one once the folder count reaches
 * Logger.zipFileMaxSize. readAllLogZipFile and readLatestLogZipFileAndRemove rebuild UploadInfo
 * objects from these folders, telling the two file kinds apart by whether the name contains an
 * underscore. Saving and reading both go through checkDirectoryIsExists, which creates the base
 * folder on first use.
 */
package com.dalnorix.tianwei.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 处理zip压缩文件工具类
 */
public class ZipFlieTools {

    private static String TAG = "Logger_ZipFileTools";

    /**
     * 保存单个zip文件
     * @param uploadInfo    上传实体类
     */
    public static void saveZipFile(UploadInfo uploadInfo) {
        try {
            File baseZipLogFileDirectory = checkDirectoryIsExists();
            if (baseZipLogFileDirectory == null) {
                return;
            }

            File[] zipFileDirectoryArray = baseZipLogFileDirectory.listFiles();
            // At or above the limit, the folders are sorted newest first, so the last element is
            // the oldest folder and it is removed. Only one folder goes per save, so a count
            // already well past the limit stays above it.
            if (zipFileDirectoryArray != null && zipFileDirectoryArray.length >= Logger.zipFileMaxSize) {
                orderByDate(zipFileDirectoryArray);
                deleteAllFilesOfDir(zipFileDirectoryArray[zipFileDirectoryArray.length - 1]);
            }

            // If a folder with this time-based name already exists, mkdir returns false and the
            // whole save is dropped.
            File dir = new File(baseZipLogFileDirectory.getAbsolutePath() + "/" + LoggerTime.getCurrentTime());
            if (!dir.mkdir()) {
                Log.e(TAG, "zip日志文件夹创建失败");
                return;
            }

            if (uploadInfo.byteArrayOutputStream != null) {
                // Readers find this file by the underscore and split on it, taking part 0 as the
                // key and part 1 as the name. A key or name that itself contains "_" therefore
                // does not read back intact.
                File zipFile = new File(dir.getAbsolutePath() + "/" + uploadInfo.fileKey + "_" + uploadInfo.fileName);
                // The folder was just created, so createNewFile normally succeeds; it returns
                // false only when the name is already taken.
                if (zipFile.createNewFile()) {
                    FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                    uploadInfo.byteArrayOutputStream.writeTo(fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } else {
                    Log.e(TAG, "zip日志文件创建失败");
                }
            }

            // This name has no underscore, which is how the readers recognize it as the serialized
            // info rather than the byte file.
            File reportFile = new File(dir.getAbsolutePath() + "/UploadInfo");
            if (reportFile.createNewFile()) {
                FileOutputStream fileOutputStream = new FileOutputStream(reportFile);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                // The info object must be Serializable; readers cast it back to BaseInfo.
                objectOutputStream.writeObject(uploadInfo.info);
                objectOutputStream.flush();
                objectOutputStream.close();
                fileOutputStream.close();
            } else {
                Log.e(TAG, "上报字段文件创建失败");
            }


        } catch (Exception e) {
            Log.e(TAG, "保存文件出错");
            e.printStackTrace();
        }
    }

    /**
     * 读取全部的zip日志文件
     * @return  全部的zip日志文件
     */
    public static ArrayList<UploadInfo> readAllLogZipFile() {
        // The empty list is returned when the base folder cannot be made; null is returned when an
        // exception occurs.
        ArrayList<UploadInfo> uploadInfoArrayList = new ArrayList<>();
        try {
            File baseZipLogFileDirectory = checkDirectoryIsExists();
            if (baseZipLogFileDirectory == null) {
                return uploadInfoArrayList;
            }

            File[] zipFileDirectoryArray = baseZipLogFileDirectory.listFiles();
            // Each subfolder becomes exactly one UploadInfo, whichever files it holds.
            for (File file : zipFileDirectoryArray) {
                File[] zipFileArray = file.listFiles();
                UploadInfo uploadInfo = new UploadInfo();

                for (File f : zipFileArray) {
                    FileInputStream fileInputStream = new FileInputStream(f);
                    if (!f.getName().contains("_")) {
                        ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                        BaseInfo baseInfo = (BaseInfo) objectInputStream.readObject();
                        uploadInfo.info = baseInfo;

                    } else {
                        // The bytes, key and name are loaded only when Logger.sTrySampleResult is
                        // true; otherwise those fields stay unset.
                        if (Logger.sTrySampleResult) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            int len;
                            byte[] temp = new byte[1024];
                            // Copies in 1024-byte chunks. The buffer is assigned inside the loop,
                            // so an empty byte file leaves byteArrayOutputStream unset.
                            while ((len = fileInputStream.read(temp)) != -1) {
                                bos.write(temp, 0, len);
                                uploadInfo.byteArrayOutputStream = bos;
                            }

                            String[] keyS = f.getName().split("_");
                            uploadInfo.fileKey = keyS[0];
                            uploadInfo.fileName = keyS[1];
                        }
                    }
                    fileInputStream.close();
                    // filePath is the folder, not the file, so it can be passed straight to
                    // deleteLogZipFileByPath.
                    uploadInfo.filePath = file.getAbsolutePath();
                }
                uploadInfoArrayList.add(uploadInfo);

            }

            return uploadInfoArrayList;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "读取全部zip文件出错");
        }

        return null;
    }

    /**
     * 读取并且删除最新的zip压缩文件
     * @return  最新的zip压缩文件
     */
    public static synchronized UploadInfo readLatestLogZipFileAndRemove() {
        // Synchronized so two callers cannot both read the same newest folder before it is
        // deleted.
        UploadInfo uploadInfo = readLatestLogZipFile();
        // A non-null result from readLatestLogZipFile always has filePath set, so reaching here
        // with a result deletes its folder.
        if (uploadInfo != null && !TextUtils.isEmpty(uploadInfo.filePath)) {
            deleteLogZipFileByPath(uploadInfo.filePath);
        }

        return uploadInfo;
    }

    /**
     * 读取最新的zip压缩文件
     * @return      最新的压缩文件
     */
    private static UploadInfo readLatestLogZipFile() {
        try {
            File baseZipLogFileDirectory = checkDirectoryIsExists();
            if (baseZipLogFileDirectory == null) {
                return null;
            }

            File[] zipFileDirectoryArray = baseZipLogFileDirectory.listFiles();
            if (zipFileDirectoryArray == null || zipFileDirectoryArray.length == 0)
                return null;

            UploadInfo uploadInfo = new UploadInfo();

            // After the descending sort, index 0 is the most recently modified folder; with a
            // single folder no sort is needed.
            if (zipFileDirectoryArray.length > 1) {
                orderByDate(zipFileDirectoryArray);
            }
            File zipFileDirectory = zipFileDirectoryArray[0];
            File[] zipFileArray = zipFileDirectory.listFiles();

            for (File f : zipFileArray) {
                FileInputStream fileInputStream = new FileInputStream(f);

                if (!f.getName().contains("_")) {
                    ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                    BaseInfo baseInfo = (BaseInfo) objectInputStream.readObject();

                    uploadInfo.info = baseInfo;
                } else {
                    if (Logger.sTrySampleResult) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        int len;
                        byte[] temp = new byte[1024];
                        while ((len = fileInputStream.read(temp)) != -1) {
                            bos.write(temp, 0, len);
                            uploadInfo.byteArrayOutputStream = bos;
                        }
                        String[] fileNameS = f.getName().split("_");
                        uploadInfo.fileKey = fileNameS[0];
                        uploadInfo.fileName = fileNameS[1];
                    }
                }
                fileInputStream.close();
            }
            // The folder path is recorded so the caller can delete the whole entry afterwards.
            uploadInfo.filePath = zipFileDirectory.getAbsolutePath();
            return uploadInfo;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "读取最新的zip文件出错");
        }

        return null;
    }

    /**
     * 删除compression的zip压缩文件
     *
     * @param filePath 文件夹路径
     */
    public static boolean deleteLogZipFileByPath(String filePath) {
        // Returns true only when the path exists and its whole tree was removed.
        File file = new File(filePath);
        if (file.exists()) {
            if (deleteAllFilesOfDir(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * zip压缩文件删除
     * @param file 需要删除的zip压缩文件夹
     */
    private static boolean deleteAllFilesOfDir(File file) {
        boolean isDelete = false;

        try {
            // A null or missing path counts as not deleted and returns false.
            if (file == null || !file.exists()) {
                return isDelete;
            }
            if (file.isFile()) {
                isDelete = file.delete();
                return isDelete;
            }

            File[] files = file.listFiles();

            // Children are deleted depth first because File.delete fails on a non-empty directory.
            // Their results are ignored; any child left behind makes the final delete below return
            // false.
            for (File file1: files) {
                deleteAllFilesOfDir(file1);
            }

            isDelete = file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isDelete;
    }

    /**
     * 检查压缩文件夹是否存在
     * @return  根据判断条件而返回的文件夹路径
     */
    private static File checkDirectoryIsExists() {
        // mkdir creates only this last level, so Logger.zipFileSaveDirectoryPath must already
        // exist, or null is returned and callers do nothing.
        File baseZipLogFileDirectory = new File(Logger.zipFileSaveDirectoryPath + "/logCatCache");
        if (!baseZipLogFileDirectory.exists()) {
            if (!baseZipLogFileDirectory.mkdir()) {
                String path = baseZipLogFileDirectory.getAbsolutePath();
                Log.e(TAG, "logCatCache日志缓存文件夹创建失败, 当前路径: "+path);
                return null;
            }
        }

        return baseZipLogFileDirectory;
    }

    /**
     * 日期排序
     * @param zipFileDirectoryArray 零时的zip压缩文件夹数组
     */
    private static void orderByDate(File[] zipFileDirectoryArray){
        // Sorts the caller's array in place, newest first. For example, f1 at 2000 ms and f2 at
        // 1000 ms give diff 1000 > 0, so the comparator returns -1 and f1 comes first. Using the
        // sign of the long difference avoids narrowing it to an int.
        Arrays.sort(zipFileDirectoryArray, new Comparator<File>() {
            public int compare(File f1, File f2) {
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0)
                    return -1;
                else if (diff == 0)
                    return 0;
                else
                    return 1;
            }

            public boolean equals(Object obj) {
                return true;
            }
        });
    }
}
