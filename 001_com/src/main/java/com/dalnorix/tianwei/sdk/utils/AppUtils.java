package com.dalnorix.tianwei.sdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dalnorix.evs.App;
import com.dalnorix.evs.utils.NetTools;

/**
 * Device facts the logger reports. The local address and the connection state come from
 * NetTools, the app's one implementation of them.
 */
public class AppUtils {

    public static String getLocalIpAddress() {
        return NetTools.getLocalIp();
    }

    /**
     * Width x height in pixels, e.g. "1920x1080".
     */
    public static String getWindowResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static boolean isConnected() {
        return NetTools.isNetworkConnected(App.getAppContext());
    }
}
