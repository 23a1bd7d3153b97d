/*
 * Runs logcat as a child process and passes each output line to LoggerWriter, then serves queued
 * LoggerReader requests with the buffered log. start launches a pull thread and, in auto mode, a
 * second thread that keeps a continuous logcat running. The pull thread pops readers from
 * readerList and waits on waitObject while the queue is empty. For each reader it first runs a
 * one-shot dump unless in auto mode, then hands the writer's current buffer to the reader. end
 * clears the running flag, interrupts both threads, destroys the live logcat process and drops any
 * readers still queued.
 */
package com.dalnorix.tianwei.sdk;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日至收集服务
 */
public class LoggerService {
    private static final String TAG = "Logger_LoggerService";
    /**
     * Logcat支持的选项
     * -d 结束显示已有的日志，然后即退出Logcat程序
     * -f 将Log内容输出到指定的file中，默认为stdout
     * -s 等同于指定“*:S”标记选项
     * -v 输出Log信息中附带某些额外信息
     * -c 清空当前所有Log信息
     * “*:V”，系统的Logcat程序默认显示的线程均为“*:I”
     */
    private static final String LOGCAT_CMD_AUTO = "logcat -v time";
    /**
     * The -d option makes logcat dump what is already buffered and then exit, so reading its
     * output reaches end of stream without destroying the process.
     */
    static final String LOGCAT_CMD_PULL = "logcat -d -v time";
    /**
     * Floor for maxLineNum in startGetSystemLogs; any smaller non-zero limit, including a negative
     * one, is raised to this value.
     */
    private static final int DEFAULT_MIN_LOG_LINE_NUM = 1000;
    private static LoggerService instance;
    private final LinkedList<LoggerReader> readerList = new LinkedList<>();
    private final Object waitObject = new Object();
    private boolean isAuto = false;
    private Boolean isRunning = false;
    private Thread autoLogThread;
    private Thread pullThread;
    /**
     * Volatile because the auto thread writes it and end reads it from another thread to destroy a
     * logcat whose output is being read.
     */
    private volatile Process autoProcess;

    private LoggerService() {

    }

    /**
     * 服务启动
     *
     * @param isAuto 是否自动收取日志
     */
    void start(boolean isAuto) {
        synchronized (isRunning) {
            // Calls made while the service is running change nothing, so the mode chosen by the
            // first start holds until end.
            if (!isRunning) {
                isRunning = true;
                this.isAuto = isAuto;
                Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>start logger service");
                if (this.isAuto && autoLogThread == null) {
                    autoLogThread = new Thread() {
                        @Override
                        public void run() {
                            // Each pass reads logcat until its output ends or the process is
                            // destroyed, then starts a fresh logcat for as long as the service
                            // runs.
                            while (isRunning) {
                                // 获取所有的系统日志
                                startGetSystemLogs(LOGCAT_CMD_AUTO, Long.MAX_VALUE);
                            }
                        }
                    };
                    autoLogThread.start();
                }
                if (pullThread == null) {
                    pullThread = new Thread() {
                        @Override
                        public void run() {
                            while (isRunning) {
                                LoggerReader reader = getLoggerReader();
                                if (reader == null) {
                                    // Blocks until addLoggerReader notifies; waitThread does not
                                    // wait if a reader was queued after the pop returned null.
                                    waitThread();
                                } else {
                                    doLog(reader);
                                }
                            }
                        }
                    };
                    pullThread.start();
                }

            }
        }
    }

    /**
     * 服务停止
     */
    void end() {
        // The flag is cleared first so both loops exit after their current pass; interrupting
        // alone does not end a blocking stream read, so the live logcat process is also destroyed.
        isRunning = false;
        if (autoLogThread != null) {
            autoLogThread.interrupt();
            autoLogThread = null;
            Process process = autoProcess;
            if (process != null) {
                process.destroy();
            }
        }

        if (pullThread != null) {
            pullThread.interrupt();
            pullThread = null;
        }

        // Readers still queued are dropped and never receive readComplete.
        synchronized (readerList) {
            readerList.clear();
        }
    }

    private LoggerReader getLoggerReader() {
        synchronized (readerList) {
            // pop removes the head, so readers are served in the order they were added; null
            // signals an empty queue.
            return readerList.size() > 0 ? readerList.pop() : null;
        }
    }

    static synchronized LoggerService getInstance() {
        if (instance == null) {
            instance = new LoggerService();
        }

        return instance;
    }

    /**
     * 获取系统日志
     *
     * @param cmd        命令
     * @param maxLineNum 获取的最大日志行数
     */
    void startGetSystemLogs(String cmd, long maxLineNum) {
        // An empty command or a zero limit returns at once, so the process-killing step below is
        // skipped as well.
        if (TextUtils.isEmpty(cmd) || maxLineNum == 0) {
            return;
        }
        // 日志行数限制,不小于DEFAULT_MIN_LOG_LINE_NUM
        if (maxLineNum < DEFAULT_MIN_LOG_LINE_NUM) {
            maxLineNum = DEFAULT_MIN_LOG_LINE_NUM;
        }
        Log.d(TAG, "cmd:" + cmd + ";maxLineNum:" + maxLineNum);
        try {
            // Matches ps rows whose second column is a pid, whose third column is 1 and which end
            // in logcat, such as a row with pid 1234 and parent 1; each matching process is killed
            // before a new logcat starts.
            Pattern pattern = Pattern.compile("^(.+?)\\s+(\\d+)\\s+1\\s+.+[A-Z]\\s+logcat$");
            //noinspection CallToRuntimeExecRejectedByWhitelist
            Process process = Runtime.getRuntime().exec("ps");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    int pid = 0;
                    try {
                        pid = Integer.valueOf(matcher.group(2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        android.os.Process.killProcess(pid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            // Only the continuous command is published to autoProcess so end can destroy it; if
            // end already ran, the process is destroyed at once and the read below finishes
            // quickly.
            if (LOGCAT_CMD_AUTO.equals(cmd)) {
                autoProcess = process;
                if (!isRunning) {
                    process.destroy();
                }
            }
            Log.d(TAG, "exec cmd:" + cmd);
            if (process != null) {
                InputStream inputStream = process.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                boolean isStart = false;
                long readerLineNum = 0;
                // readLine returns null at end of output, which for the pull command comes after
                // the dump and for the auto command only once the process dies.
                while ((line = in.readLine()) != null) {
                    if (!isStart) {
                        Log.d(TAG, ">>>>>>start read log");
                        isStart = true;
                    }
                    // 每次收集日志量达到最小需要量,停止收集
                    if (readerLineNum > maxLineNum && maxLineNum != Long.MAX_VALUE) {
                        Log.d(TAG, ">>>>>>stop read log");
                        break;
                    }
                    // write returns false for filtered lines, so they do not count toward the
                    // limit.
                    if (LoggerWriter.getInstance().write(line) && maxLineNum != Long.MAX_VALUE) {
                        readerLineNum++;
                    }
                }
                inputStream.close();
                Log.d(TAG, ">>>>>>log over 1");

            }
        } catch (Exception e) {
            Log.d(TAG, "cmd:" + cmd + " error--->" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, including exceptions, so a started logcat is ended.
            if (process != null) {
                process.destroy();
            }
        }
        Log.d(TAG, ">>>>>>log over 2");
    }

    private void waitThread() {
        synchronized (waitObject) {
            try {
                if (readerList.isEmpty()) {
                    waitObject.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt from end lands here, and the pull loop then sees isRunning false
                // and exits.
                e.printStackTrace();
            }
        }
    }

    private void notifyThread() {
        synchronized (waitObject) {
            try {
                waitObject.notify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Null readers are ignored and do not wake the pull thread.
     */
    void addLoggerReader(LoggerReader reader) {
        synchronized (readerList) {
            if (reader != null) {
                readerList.add(reader);
                notifyThread();
            }
        }
    }

    /**
     * In pull mode the dump's lines go through LoggerWriter.write before getCurrentLogs reads the
     * buffer, so the reader gets the newest log.
     */
    private void doLog(LoggerReader reader) {
        if (reader != null) {
            if (!isAuto) {
                //需要最新日志 去掉最大行数限制
                startGetSystemLogs(LOGCAT_CMD_PULL, Long.MAX_VALUE);
            }
            Pair<ByteArrayOutputStream, Boolean> value = LoggerWriter.getInstance().getCurrentLogs();

            reader.readComplete(value.first, value.second, false);
        }
    }

    boolean isAuto() {
        return isAuto;
    }

}
