/*
 * Stores a boot-start switch as the boolean "enable" in the private preferences file
 * "boot_start_switch"; it reads as false until first written. changeSwitch flips the switch and
 * returns true only when it has just been turned on.
 */
package com.dalnorix.evs;

import android.content.Context;
import android.content.SharedPreferences;

public class BootStartHelper {
    private BootStartHelper() {
    }

    public static void enableBootStartApp(boolean enable) {
        SharedPreferences switchSharePreference = App.getAppContext().getSharedPreferences("boot_start_switch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = switchSharePreference.edit();
        editor.putBoolean("enable", enable);
        // commit() writes synchronously, and its success result is ignored.
        editor.commit();
    }

    public static boolean isBootStartApp() {
        SharedPreferences switchSharePreference = App.getAppContext().getSharedPreferences("boot_start_switch", Context.MODE_PRIVATE);
        return switchSharePreference.getBoolean("enable", false);
    }

    public static boolean changeSwitch() {
        boolean hasOpened = false;
        if (BootStartHelper.isBootStartApp()) {
            BootStartHelper.enableBootStartApp(false);
        } else {
            BootStartHelper.enableBootStartApp(true);
            hasOpened = true;
        }
        return hasOpened;
    }
}
