/*
 * Filters log lines and stores them in a size-limited buffer whose content is later handed to
 * readers. Lines arrive either from logcat through LoggerService via write(String), or from the
 * app through write(int, String, String), which formats them on one background thread and then
 * sends them down the same path. filter keeps lines it cannot parse, lines from this process, and
 * lines from other processes whose tag contains a TagKeywords keyword. lockObject guards
 * bufferBase. In auto mode a full buffer is sent to a new LoggerReader and reset, and
 * getCurrentLogs returns a copy; otherwise getCurrentLogs empties the buffer after reading it.
 */
package com.dalnorix.tianwei.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.dalnorix.tianwei.sdk.bo.AutoInfo;
import com.dalnorix.tianwei.sdk.bo.BufferBase;
import com.dalnorix.tianwei.sdk.bo.BufferStringImpl;
import com.dalnorix.tianwei.sdk.utils.LoggerTime;
import com.dalnorix.tianwei.sdk.utils.TagKeywords;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日志收集器
 */
class LoggerWriter {

    /**
     * 行匹配模式，利用了PID来进行日志行过滤
     */
    private static final Pattern sPattern = Pattern.compile("^(\\d+-\\d+ \\d+(?:[.:]\\d+){3,4})\\s*(\\w)/(.+?)\\s*\\(\\s*(\\d+)\\)\\s*:.*");

    private static LoggerWriter instance;
    /**
     * Guards bufferBase in write, autoUpload and getCurrentLogs so adding, copying and resetting
     * do not interleave.
     */
    private final Object lockObject = new Object();
    private String TAG = "Logger_LoggerWriter";
    private ExecutorService mSingleThreadExecutor;
    /**
     * Capacity is taken from Logger.logFileMaxSize when the single instance is created.
     */
    private BufferBase bufferBase = new BufferStringImpl(Logger.logFileMaxSize);

    private LoggerWriter() {


    }

    static synchronized LoggerWriter getInstance() {
        if (instance == null) {
            instance = new LoggerWriter();
        }

        return instance;
    }

    boolean write(String str) {
        synchronized (lockObject) {
            // Filtered lines return false, so LoggerService does not count them toward its line
            // limit.
            if (filter(str)) {
                return false;
            }
            // Only in auto mode is a full buffer sent off and reset before the new line is added;
            // the result of addAndZip is what the caller counts.
            if (bufferBase.isOver(str) && LoggerService.getInstance().isAuto()) {
                Log.d(TAG, "autoUpload");
                autoUpload("auto_log");
                bufferBase.reset();
            }
            return bufferBase.addAndZip(str);
        }
    }

    /**
     * 自己app日志
     *
     * @param priority 日志级别
     * @param tag      标签
     * @param content  日志内容
     */
    void write(final int priority, final String tag, final String content) {
        // The executor is created once under this object's lock; its single thread writes app
        // lines in the order they were submitted.
        synchronized (this) {
            if (mSingleThreadExecutor == null) {
                mSingleThreadExecutor = Executors.newSingleThreadExecutor(); //线程池
            }
        }
        mSingleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String log = buildLogString(priority, tag, content);
                write(log);
            }
        });
    }

    /**
     * Produces the same shape as logcat -v time output, so sPattern recognises it; for Log.WARN,
     * tag Net and pid 4321 the line is the time, then W/Net(4321): and the content. Priorities not
     * listed, such as Log.VERBOSE, get I/.
     */
    private String buildLogString(int priority, String tag, String content) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA);
        String time = sdf.format(LoggerTime.currentTimeMillis());
        String level = "I/";
        switch (priority) {
            case Log.DEBUG:
                level = "D/";
                break;
            case Log.INFO:
                level = "I/";
                break;
            case Log.WARN:
                level = "W/";
                break;
            case Log.ERROR:
                level = "E/";
                break;
            case Log.ASSERT:
                level = "A/";
                break;
            case 8:
                level = "C/";
                break;
        }

        // Uses this process's pid, so filter keeps every line built here.
        int pid = android.os.Process.myPid();
        String str = time + " " + level + tag + "(" + pid + "): " + content;
        return str;
    }

    /**
     * @param str
     * @return true表示过滤掉该行, false表示保存
     */
    private static boolean filter(String str) {
        Matcher matcher = sPattern.matcher(str);
        // Lines not in the expected shape, such as logcat header lines, are kept.
        if (!matcher.matches()) {
            return false;
        } else {
            int pid = 0;
            String strTag = "";
            try {
                // Takes the first parenthesised number; for W/Net( 77): a, pid becomes 77.
                Pattern pidPattern = Pattern.compile("\\(\\s*(\\d+)\\)");
                matcher = pidPattern.matcher(str);
                String pidNum = null;
                if (matcher.find()) {
                    pidNum = matcher.group();
                    // If several "(pid)" groups appear, the first one, after the tag, is used.
                    pid = Integer.valueOf(pidNum.substring(pidNum.indexOf("(") + 1, pidNum.length() - 1).trim());
                }
                // Lines from this process are kept without looking at the tag.
                if (pid != android.os.Process.myPid()) {
                    Pattern tagPattern = Pattern.compile("(\\w)/(.+?)\\s*\\(");
                    matcher = tagPattern.matcher(str);
                    // The loop keeps the last match; for W/Net( 77): a, strTag becomes Net.
                    while (matcher.find()) {
                        String tagStr = matcher.group();
                        strTag = tagStr.substring(tagStr.indexOf("/") + 1, tagStr.indexOf("("));
                    }
                    //  不需要过滤
                    for (String keyword : TagKeywords.keyWords) {
                        if (strTag.toLowerCase().contains(keyword)) {
                            return false;
                        }

                    }
                    // A line from another process whose tag matches no keyword is dropped.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A line that fails to parse here is dropped.
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void autoUpload(String errorCode) {
        // The lock is re-entrant, so this works when called from write, which already holds it;
        // the reader receives an unzipped copy while the live buffer is reset by the caller.
        synchronized (lockObject) {
            AutoInfo info = new AutoInfo(errorCode, "");
            LoggerReader loggerReader = new LoggerReader(info);
            BufferBase buffer = this.bufferBase.copy();
            Pair<ByteArrayOutputStream, Boolean> value = buffer.unzip();
            loggerReader.readComplete(value.first, value.second, false);
        }
    }

    Pair<ByteArrayOutputStream, Boolean> getCurrentLogs() {
        synchronized (lockObject) {
            BufferBase buffer;
            // Pull mode reads and then resets the live buffer, so each request gets only the lines
            // added since the last request; auto mode reads a copy and leaves the buffer to keep
            // filling.
            if (!LoggerService.getInstance().isAuto()) {
                buffer = this.bufferBase;
            } else {
                buffer = this.bufferBase.copy();
            }
            Pair<ByteArrayOutputStream, Boolean> value = buffer.unzip();
            if (!LoggerService.getInstance().isAuto()) {
                buffer.reset();
            }
            return value;
        }
    }

}
