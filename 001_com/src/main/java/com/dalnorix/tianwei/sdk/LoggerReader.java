/*
 * Turns captured logs into an encrypted zip for upload. readComplete validates the request first.
 * If the last sampling passed, it writes a text body of CPU usage from top, /proc/meminfo, the
 * given logs and optionally ANR traces, each under a separator line, and packs that body as one
 * password-protected entry. Non-crash results are queued on UploadService; crash results are only
 * returned, for LoggerCrashHandler to save. The constructor is package-private and is used by
 * Logger.trigger and the crash handler.
 */
package com.dalnorix.tianwei.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.PullInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.upload.UploadService;
import com.dalnorix.tianwei.sdk.utils.LoggerTime;
import com.dalnorix.tianwei.sdk.utils.Tools;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nochump.util.zip.EncryptZipEntry;
import nochump.util.zip.EncryptZipOutput;

public class LoggerReader {
    private BaseInfo info;
    private String TAG = "Logger_LoggerReader";

    LoggerReader(BaseInfo bo) {
        this.info = bo;
    }


    /**
     * Returns null when logs is null or a pull request has empty parameters. Otherwise it returns
     * an UploadInfo that carries only the BaseInfo and no file if sampling failed.
     */
    UploadInfo readComplete(ByteArrayOutputStream logs, boolean needANR, boolean isCrash) {
        if (logs == null) {
            Log.d(TAG, "readComplete>>>>>logs is empty");
            return null;
        }

        if (!checkParameters())
            return null;

        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.info = info;
        if (Logger.sTrySampleResult) {
            String uploadTime = LoggerTime.getCurrentTime();
            // The password is the MD5 of the timestamp plus the configured prefix; the file name
            // is the MD5 of that password, and the entry inside is named after the timestamp.
            String password = Tools.MD5(uploadTime + Logger.reportTerminalLogSecretPrefix);
            uploadInfo.fileName = Tools.MD5(password) + ".zip";

            ByteArrayOutputStream zipFileOutputStream = new ByteArrayOutputStream(); // 网络传输
            ByteArrayOutputStream appendStringOutputStream = new ByteArrayOutputStream();
            try {
                // CPU 信息
                String cpuInfo = getCpuInfo();
                appendStringOutputStream.write(SPLIT_LINE_CPU.getBytes());
                appendStringOutputStream.write(cpuInfo.getBytes());

                // 内存信息
                String memeryInfo = getMemoryInfo();
                appendStringOutputStream.write(SPLIT_LINE_MEMORY.getBytes());
                appendStringOutputStream.write(memeryInfo.getBytes());

                // 日志
                appendStringOutputStream.write(SPLIT_LINE_LOGCAT.getBytes());
                // Copies the logs in; the later close of a ByteArrayOutputStream has no effect, so
                // the caller's bytes stay intact.
                logs.writeTo(appendStringOutputStream);
                // 将日志关闭回收
                logs.close();

                // 是否需要附加ANR信息
                if (needANR) {
                    appendStringOutputStream.write(SPLIT_LINE_ANR.getBytes());
                    String anrInfo = getANRInfo();
                    appendStringOutputStream.write(anrInfo.getBytes());
                }
                appendStringOutputStream.flush();

                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(zipFileOutputStream);
                EncryptZipOutput outPut = new EncryptZipOutput(bufferedOutputStream, password);
                EncryptZipEntry zipEntry = new EncryptZipEntry(uploadTime + ".txt");

                outPut.putNextEntry(zipEntry);
                appendStringOutputStream.writeTo(outPut);
                appendStringOutputStream.close();
                // The entry and the zip stream are closed before the bytes are handed on, which
                // finishes the archive first.
                outPut.closeEntry();
                outPut.close();

                zipFileOutputStream.flush();
                uploadInfo.fileKey = "applog";

            } catch (IOException e) {
                // On an I/O error, whatever zip bytes were written are still attached below, and
                // fileKey stays unset.
                e.printStackTrace();
            }

            uploadInfo.byteArrayOutputStream = zipFileOutputStream;
        }

        // Crash readings are returned to LoggerCrashHandler, which saves them to disk instead.
        if (!isCrash) {
            UploadService.getInstance().add(uploadInfo);
        }
        return uploadInfo;
    }


    private static final String SPLIT_LINE_CPU = "\n\r====================CPU INFO====================\n\r";

    private static final String SPLIT_LINE_MEMORY = "\n\r====================MEMORY INFO====================\n\r";

    private static final String SPLIT_LINE_LOGCAT = "\n\r====================LOGCAT INFO====================\n\r";

    private static final String SPLIT_LINE_ANR = "\n\r====================ANR INFO====================\n\r";

    /**
     * Only PullInfo is checked: each parameter with a null or empty value is named in the log. For
     * {a:"", b:"x"}, the log lists "a, " and false is returned. Any other BaseInfo passes.
     */
    private boolean checkParameters() {
        if (info instanceof PullInfo) {
            HashMap<String, String> parameters = ((PullInfo) info).getParameters();
            Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
            StringBuilder errorParameterBuffer = new StringBuilder();
            Map.Entry<String, String> temp;
            while (iterator.hasNext()) {
                temp = iterator.next();
                if (TextUtils.isEmpty(temp.getValue())) {
                    errorParameterBuffer.append(temp.getKey());
                    errorParameterBuffer.append(", ");
                }
            }

            if (errorParameterBuffer.length() > 0) {
                Log.e(TAG, "checkParameters is not Pass, don't upload, this Parameters is null: " + errorParameterBuffer.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * 获取内存信息文件
     */
    private static String getMemoryInfo() {
        StringBuilder memoryInfoBuffer = new StringBuilder("");
        try {
            String memoryInfoPath = "/proc/meminfo";// 系统内存信息文件
            FileReader fileReader = new FileReader(memoryInfoPath);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            String buffer;
            // Each line gets a newline and the whole block a final carriage return; on an I/O
            // error, whatever was read so far is returned, possibly empty.
            while ((buffer = bufferedReader.readLine()) != null) {
                memoryInfoBuffer.append(buffer).append("\n");
            }
            memoryInfoBuffer.append("\r");
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return memoryInfoBuffer.toString();
    }

    /**
     * 获取CPU信息文件
     */
    private static String getCpuInfo() {
        StringBuilder cpuInfoBuffer = new StringBuilder("");
        java.lang.Process ps = null;
        try {
            // Runs top for a single iteration; any failure leaves an empty or partial string, and
            // the process is destroyed in finally.
            ps = Runtime.getRuntime().exec("top -n 1 -d 1 -m 30 -t");
            if (ps != null) {
                InputStream inputStream = ps.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String lineEdit;
                while ((lineEdit = in.readLine()) != null) {
                    cpuInfoBuffer.append(lineEdit).append("\n");
                }
                cpuInfoBuffer.append("\r");
                inputStream.close();
                ps.getErrorStream().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ps != null) {
                ps.destroy();
            }
        }
        return cpuInfoBuffer.toString();
    }

    /**
     * 获取ANR信息
     */
    private static String getANRInfo() {
        StringBuilder ANRInfoBuffer = new StringBuilder("");
        try {
            // Reads the ANR traces file through cat; an I/O error returns what was read so far.
            java.lang.Process ps = Runtime.getRuntime().exec("cat /data/anr/traces.txt");
            InputStream inputStream = ps.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String lineEdit;
            while ((lineEdit = in.readLine()) != null) {
                ANRInfoBuffer.append(lineEdit).append("\n");
            }
            ANRInfoBuffer.append("\r");
            ps.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ANRInfoBuffer.toString();
    }


    /**
     * True only for a non-null info whose error code is the crash code set by LoggerCrashHandler.
     */
    boolean isCrash() {
        return info != null && TextUtils.equals(info.getErrcode(), Logger.ERROR_CODE_CRASH);
    }


}
