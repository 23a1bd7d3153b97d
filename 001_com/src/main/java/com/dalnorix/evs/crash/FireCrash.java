package com.dalnorix.evs.crash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.dalnorix.evs.version.AppVersion;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * Uncaught-exception handler: a crash opens DefaultErrorActivity (in a new task) and ends the
 * process. The activity reads what it shows from the extras put here.
 */
public class FireCrash {
    private static final String TAG = "FireCrash";
    private static final String EXTRA_STACK_TRACE = "fire_crash.stack_trace";
    private static final String EXTRA_SHOW_ERROR_DETAILS = "fire_crash.show_error_details";
    private static final String EXTRA_RESTART_ACTIVITY_CLASS = "fire_crash.restart_activity_class";
    private static final String EXTRA_EVENT_LISTENER = "fire_crash.event_listener";

    private static boolean enableAppRestart = false;

    /**
     * Told when the user leaves the error screen. Carried in the intent, hence Serializable.
     */
    public interface EventListener extends Serializable {
        void onRestartAppFromErrorActivity();

        void onCloseAppFromErrorActivity();
    }

    public static void install(Context context) {
        final Context appContext = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                XulLog.e(TAG, throwable);
                StringWriter stackTrace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(stackTrace));
                // A crash of the error screen itself goes to the previous handler, or it would loop.
                if (stackTrace.toString().contains(DefaultErrorActivity.class.getName()) && previous != null) {
                    previous.uncaughtException(thread, throwable);
                    return;
                }
                Intent intent = new Intent(appContext, DefaultErrorActivity.class);
                intent.putExtra(EXTRA_STACK_TRACE, stackTrace.toString());
                intent.putExtra(EXTRA_SHOW_ERROR_DETAILS, true);
                if (enableAppRestart) {
                    intent.putExtra(EXTRA_RESTART_ACTIVITY_CLASS, getLauncherActivity(appContext));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appContext.startActivity(intent);
                killCurrentProcess();
            }
        });
    }

    /**
     * With restart enabled the error screen offers to start the launcher activity again;
     * otherwise its button closes the app.
     */
    public static void setEnableAppRestart(boolean enable) {
        enableAppRestart = enable;
    }

    private static Class<? extends Activity> getLauncherActivity(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> getRestartActivityClassFromIntent(Intent intent) {
        return (Class<? extends Activity>) intent.getSerializableExtra(EXTRA_RESTART_ACTIVITY_CLASS);
    }

    /**
     * Null unless the intent carries a listener; nothing in the app sets one.
     */
    public static EventListener getEventListenerFromIntent(Intent intent) {
        return (EventListener) intent.getSerializableExtra(EXTRA_EVENT_LISTENER);
    }

    public static boolean isShowErrorDetailsFromIntent(Intent intent) {
        return intent.getBooleanExtra(EXTRA_SHOW_ERROR_DETAILS, true);
    }

    public static String getAllErrorDetailsFromIntent(Context context, Intent intent) {
        return "Version: " + AppVersion.getVersion() + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")\n\n"
                + "Stack trace:\n" + intent.getStringExtra(EXTRA_STACK_TRACE);
    }

    public static void restartApplicationWithIntent(Activity activity, Intent intent, EventListener eventListener) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (eventListener != null) {
            eventListener.onRestartAppFromErrorActivity();
        }
        activity.finish();
        activity.startActivity(intent);
        killCurrentProcess();
    }

    public static void closeApplication(Activity activity, EventListener eventListener) {
        if (eventListener != null) {
            eventListener.onCloseAppFromErrorActivity();
        }
        activity.finish();
        killCurrentProcess();
    }

    /**
     * Android then starts the activity asked for just before in a new process.
     */
    private static void killCurrentProcess() {
        Process.killProcess(Process.myPid());
    }
}
