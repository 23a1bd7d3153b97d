package com.dalnorix.evs.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dalnorix.data.acquisition.util.DeviceUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network state (and its changes, as message 49156), MAC address (the device id) and local IP. The
 * network state and the MAC are those of the acquisition DeviceUtils; the logger's AppUtils hands on
 * to this class.
 */
public class NetTools {
    public static boolean isNetworkConnected(Context context) {
        return DeviceUtils.isNetworkAvailable(context);
    }

    /**
     * From here on each connectivity change Android reports is posted as message 49156 (network
     * change) with the new state, a Boolean, to its subscribers (pages, start-up, downloads).
     */
    public static void watchNetwork(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                XulMessageCenter.buildMessage().setTag(49156).setData(isNetworkConnected(context)).post();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static String getMacAddr() {
        return DeviceUtils.getMacAddress();
    }

    /**
     * First IPv4 address that is not a loopback, e.g. "192.168.1.20"; the loopback address when the
     * box has no other (its servers are then on the box itself); "" when there is none.
     */
    public static String getLocalIp() {
        String loopback = "";
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    } else if (address instanceof Inet4Address) {
                        loopback = address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loopback;
    }
}
