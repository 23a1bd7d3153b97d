/*
 * Catches uncaught exceptions, saves a crash log and recovers the process. init installs the
 * singleton as the default handler and keeps the previous one. If the last run left the isCrash
 * flag set, init uploads the newest saved zip on a background thread and clears the flag. On a
 * crash, handleException packs the stack trace with the current logs into a zip, sets the flag and
 * stops the logging services. Then either the registered callback runs, or the configured activity
 * is restarted and the process is killed. init and the setters return the singleton so calls can
 * be chained.
 */
package com.dalnorix.tianwei.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.dalnorix.tianwei.sdk.bo.AutoInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.upload.HttpPostUploadImpl;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;

public class LoggerCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Logger_CrashHandler";

    private static WeakReference<Context> sContextWeakReference;
    private static LoggerCrashHandler sLoggerCrashHandler;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Class startActivity;
    private LoggerCrashHandlerCallBack mLoggerCrashHandlerCallBack;

    private LoggerCrashHandler() {
    }

    public static LoggerCrashHandler getInstance() {
        if (null == sLoggerCrashHandler) {
            synchronized (LoggerCrashHandler.class) {
                if (null == sLoggerCrashHandler) {
                    sLoggerCrashHandler = new LoggerCrashHandler();
                }
            }
        }
        return sLoggerCrashHandler;
    }

    /**
     * 注册为默认异常处理器，若上次发生过崩溃则上报保存的崩溃日志
     */
    public LoggerCrashHandler init(Context context, Object... initObjects) {
        sContextWeakReference = new WeakReference<>(context);
        // Kept before replacing it, so that an exception this class does not handle can still be
        // passed on.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        if (null != sContextWeakReference.get()) {
            final SharedPreferences sharedPreferences = sContextWeakReference.get().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            boolean isCrash = sharedPreferences.getBoolean("isCrash", false);
            if (isCrash) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // The flag is cleared whether or not a zip is found and without checking
                        // the upload's outcome, so each recorded crash is tried once.
                        UploadInfo uploadInfo = ZipFlieTools.readLatestLogZipFileAndRemove();

                        if (uploadInfo != null) {
                            new HttpPostUploadImpl().doUpload(uploadInfo);
                        }
                        // 上报后将崩溃标记清空
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("isCrash", false);
                        editor.commit();
                    }
                };
                thread.start();
            }
        }

        return sLoggerCrashHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (ex != null) {
            Log.e(TAG, "线程名称:" + thread.toString() + "  /  异常:" + ex.toString());
            ex.printStackTrace();
        }

        // handleException returns false only for a null throwable, so the previous handler runs
        // only then; any real crash is handled here instead.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            if (mLoggerCrashHandlerCallBack != null) {
                // The callback takes over fully: no restart and no process kill happen on this
                // path.
                mLoggerCrashHandlerCallBack.handleCrash(ex);
            } else {
                // 在这里做重启动作
                if (null != sContextWeakReference.get() && startActivity != null) {
                    Intent intent = new Intent(sContextWeakReference.get(), startActivity);
                    // NEW_TASK is needed because the Context may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    sContextWeakReference.get().startActivity(intent);
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成
     *
     * @param ex
     * @return true:如果处理了该异常信息;否则返回false
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        // 使用PrintWriter取得stack trace，连同当前日志写入本地zip文件
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);

        LoggerReader reader = new LoggerReader(new AutoInfo(Logger.ERROR_CODE_CRASH, stringWriter.toString()));

        if (!LoggerService.getInstance().isAuto()) {
            // Only when not in auto mode: starts a one-shot logcat dump with timestamps before the
            // current logs are taken.
            LoggerService.getInstance().startGetSystemLogs("logcat -d -v time", Long.MAX_VALUE);
        }
        Pair<ByteArrayOutputStream, Boolean> pair = LoggerWriter.getInstance().getCurrentLogs();
        // isCrash set to true keeps readComplete from queuing the upload; the zip is saved to disk
        // instead and sent by init on the next start.
        UploadInfo info = reader.readComplete(pair.first, pair.second, true);
        ZipFlieTools.saveZipFile(info);

        if (null != sContextWeakReference.get()) {
            SharedPreferences sharedPreferences = sContextWeakReference.get().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isCrash", true);
            // commit writes synchronously, which matters because the process may be killed right
            // after.
            editor.commit();
        }

        // 结束日志服务
        Logger.end();

        return true;
    }

    public LoggerCrashHandler setRestartTarget(Class startActivity) {
        this.startActivity = startActivity;
        return sLoggerCrashHandler;
    }

    public LoggerCrashHandler setHandleCallBack(LoggerCrashHandlerCallBack loggerCrashHandlerCallBack) {
        mLoggerCrashHandlerCallBack = loggerCrashHandlerCallBack;
        return sLoggerCrashHandler;
    }

    public interface LoggerCrashHandlerCallBack {
        public void handleCrash(Throwable e);
    }


}
