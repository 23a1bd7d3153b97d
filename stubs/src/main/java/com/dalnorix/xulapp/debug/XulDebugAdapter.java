// Stand-in for the UI engine's services (the debug server), written from the app's callers.
package com.dalnorix.xulapp.debug;

import android.content.Intent;

import com.dalnorix.xulapp.XulApplication;

/** Starts an activity from code that has no activity at hand. */
public class XulDebugAdapter {
    public static void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        XulApplication.getAppContext().startActivity(intent);
    }
}
