/*
 * Launches the app after a boot broadcast arrives, but only if boot start is enabled through
 * BootStartHelper.
 */
package com.dalnorix.evs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalnorix.evs.App;
import com.dalnorix.evs.BootStartHelper;
import com.dalnorix.xulapp.utils.XulLog;

public class BootCompleteListener extends BroadcastReceiver {
    public static final String TAG = "BootCompleteListener";
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!BootStartHelper.isBootStartApp()) {
            XulLog.d(TAG, "boot start app is off");
            return;
        }
        // The launch is posted to the main looper so it runs after onReceive returns. The launch
        // intent comes from the package manager for this app's own package and is started from the
        // application context rather than the receiver's context.
        App.getAppInstance().postToMainLooper(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = App.getAppContext().getPackageManager();
                String packageName = App.getAppContext().getPackageName();
                Intent componentName = packageManager.getLaunchIntentForPackage(packageName);
                App.getAppContext().startActivity(componentName);
            }
        });
    }
}
