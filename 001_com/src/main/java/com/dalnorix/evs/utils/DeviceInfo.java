/*
 * Returns the MAC address from NetTools as device id, cached and fetched again only while empty.
 */
package com.dalnorix.evs.utils;

import android.text.TextUtils;

public class DeviceInfo {
    private static String macAddr;

    public static String getDeviceId() {
        if (TextUtils.isEmpty(macAddr)) {
            macAddr = NetTools.getMacAddr();
        }
        return macAddr;
    }
}
