/*
 * Static helpers that read device and environment facts for the SDK: a client type derived from
 * screen size, the active network type and whether a network is available, the OS version, a
 * cached wlan0 MAC address, a fallback chain for a device id, a cache directory, memory and
 * version info, random ids, class-presence checks, and the reflection of an object's fields into a
 * map. Several helpers use AppContext's global Context, so it must be set first, while the others
 * take a Context argument. getDeviceId2 builds on getMacAddress, and getNetworkType falls back to
 * getClientType.
 */
package com.dalnorix.data.acquisition.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.type.ClientType;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 各种各样的帮助函数
 */
public class DeviceUtils {

    /**
     * 根据屏幕对角线尺寸（英寸）判断设备类型：不超过6寸为手机，不超过16寸为pad，否则为stb
     *
     * @return PHONE/PAD/STB中的一个
     */
    public static ClientType getClientType() {
        // The diagonal in inches is sqrt((widthPx/xdpi)^2 + (heightPx/ydpi)^2). For example,
        // 1080x1920 px at 440 dpi gives about 2.45 and 4.36 inches, a diagonal near 5.0, so the
        // result is PHONE.
        Display display = ((WindowManager) AppContext.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metric = new DisplayMetrics();
        display.getMetrics(metric);
        double x = Math.pow(metric.widthPixels / metric.xdpi, 2);
        double y = Math.pow(metric.heightPixels / metric.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        // The bounds are inclusive: exactly 6 inches is PHONE, exactly 16 is PAD, and anything
        // larger is STB.
        if (screenInches <= 6) {
            return ClientType.PHONE;
        } else if (screenInches <= 16) {
            return ClientType.PAD;
        }
        return ClientType.STB;
    }

    /**
     * 获取正在使用的网络类型，这里包括wifi、cable、4g、3g、2g
     *
     * @return String:"wifi"\"cable"\"4g"\"3g"\"2g"中的一个
     */
    public static String getNetworkType() {
        String network = "";

        ConnectivityManager connMgr = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

        // Only a connected active network is classified. Every case returns directly, so no case
        // falls through into the next, and an unlisted connection type drops to the fallback
        // below.
        if (activeInfo != null && activeInfo.isConnected()) {
            switch (activeInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    network = "wifi";
                    return network;

                case ConnectivityManager.TYPE_MOBILE:
                    switch (activeInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            network = "4g";
                            return network;

                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            network = "2g";
                            return network;

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            network = "3g";
                            return network;

                        // Any mobile subtype not listed above, including unknown ones, is reported
                        // as "4g".
                        default:
                            network = "4g";
                            return network;
                    }

                case ConnectivityManager.TYPE_ETHERNET:
                    network = "cable";
                    return network;
            }
        }

        // With no connected network, or with an unlisted type, the answer comes from screen size:
        // "cable" for STB-sized screens and "wifi" otherwise, so the method never returns "".
        if (getClientType() == ClientType.STB) {
            return "cable";
        }

        return "wifi";


    }


    /**
     * get OS version.
     *
     * @return OS fingerprint, or the release version if it is empty
     */
    public static String getOsVersion() {
        return TextUtils.isEmpty(Build.FINGERPRINT) ? Build.VERSION.RELEASE
                : Build.FINGERPRINT;
    }

    /**
     * Shared by every call to getMacAddress. It stays "" until a read succeeds, so a failed lookup
     * is tried again on the next call.
     */
    private static String cachedMac = "";

    /**
     * 获取本机wlan0的mac值，先读取/sys/class/net/wlan0/address，
     * 读取不到时再通过NetworkInterface获取；结果会被缓存
     *
     * @return 返回一个mac字符串的结果
     */
    public static String getMacAddress() {
        if (!TextUtils.isEmpty(cachedMac)) {
            return cachedMac;
        }
        String macStr = "";

        LineNumberReader pReadMacAdd = null;
        Process macProcess = null;
        try {
            // Reads the sysfs file through a child process. All output lines are trimmed and
            // joined, so a normal one-line file yields its address text as written.
            macProcess = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address");
            // get mac value
            pReadMacAdd = new LineNumberReader(new InputStreamReader(macProcess
                    .getInputStream()));
            String strMacAdd;

            while ((strMacAdd = pReadMacAdd.readLine()) != null) {
                macStr += strMacAdd.trim();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // The reader is closed and the process destroyed on every path, including after an
            // IOException.
            if (null != pReadMacAdd) {
                try {
                    pReadMacAdd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != macProcess) {
                macProcess.destroy();
            }
        }

        // The java.net lookup is used only when the file gave no text.
        if (TextUtils.isEmpty(macStr)) {
            macStr = readMacFromInterfaces();
        }
        cachedMac = macStr;

        return cachedMac;
    }

    private static String readMacFromInterfaces() {
        String macStr;
        // use java.net API to retrieve mac
        try {
            // Only the interface named wlan0, matched case-insensitively, is used. If it has no
            // hardware address, or no interface has that name, the result is "".
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }

                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte is masked to 0..255 and printed without zero padding, so bytes
                        // 0x0A and 0xFF give "a:ff". The trailing colon is removed afterwards.
                        sb.append(Integer.toHexString(b & 0xFF) + ":");
                    }

                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    macStr = sb.toString();
                    return macStr;
                }
            }
        } catch (Exception ex) {
            // Any exception while listing the interfaces also yields "".
            return "";
        }
        return "";
    }


    /**
     * 判断是否联网
     *
     * @param context 环境上下文
     * @return 是否已经打开了网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isAvaliable = false;
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Uses isAvailable rather than isConnected. A null Context or no active network gives
            // false.
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            if (networkInfo != null) {
                isAvaliable = networkInfo.isAvailable();
            }
        }
        return isAvaliable;
    }

    /**
     * 对于不能用IMEI的设备，采用获取mac、androidid、serial来替代
     * 顺序是mac->android id->serial
     *
     * @param context 环境上下文
     * @return 设备ID
     */
    public static String getDeviceId2(Context context) {

        // 首先尝试用IMEI
        String strDeviceId = "";

        // strDeviceId starts empty, so the telephony id is always tried first, and any exception
        // leaves it empty.
        if (TextUtils.isEmpty(strDeviceId)) {
            try {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                String IMEI = tm.getDeviceId();
                strDeviceId = IMEI;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Each later step runs only while the id is still empty or equals the all-zero string
        // checked here. The order is therefore telephony id, MAC, ANDROID_ID, then Build.SERIAL,
        // and the first acceptable value wins.
        if (TextUtils.isEmpty(strDeviceId) || TextUtils.equals(strDeviceId, "000000000000000")) {
            // fallback to mac
            strDeviceId = DeviceUtils.getMacAddress();
        }

        if (TextUtils.isEmpty(strDeviceId) || TextUtils.equals(strDeviceId, "000000000000000")) {
            // fallback to androidId
            strDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // The serial is returned as it is, even if it is empty.
        if (TextUtils.isEmpty(strDeviceId) || TextUtils.equals(strDeviceId, "000000000000000")) {
            // fallback to serial
            strDeviceId = Build.SERIAL;
        }
        return strDeviceId;
    }


    /**
     * Get a usable cache directory (external if available, internal otherwise).
     *
     * @param context     The {@link Context} to use
     * @param cacheDirStr The name appended to the cache directory
     * @return The cache {@link File}
     */
    public static File getCacheFile(Context context, String cacheDirStr) {
        String cachePath = "";
        // External storage is tried when it is mounted or not removable. The external cache dir is
        // tried first, then the external files dir named "data".
        if ("mounted".equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir() != null) {
                cachePath = context.getExternalCacheDir().getPath();
            }

            if (TextUtils.isEmpty(cachePath) && context.getExternalFilesDir("data") != null) {
                cachePath = context.getExternalFilesDir("data").getPath();
            }

        }

        // The internal cache dir, and then the internal files dir, are used only when no external
        // path was found.
        if (TextUtils.isEmpty(cachePath) && context.getCacheDir() != null) {
            cachePath = context.getCacheDir().getPath();
        }

        // making sure we don't get a null cache path
        if (TextUtils.isEmpty(cachePath) && context.getFilesDir() != null) {
            cachePath = context.getFilesDir().getPath();
        }

        // If every directory is null, the path becomes File.separator followed by cacheDirStr. No
        // directory is created here.
        return new File(cachePath + File.separator + cacheDirStr);
    }

    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // availMem is the available system memory in bytes, as reported by ActivityManager.
        return mi.availMem;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 0 is returned when the package cannot be found.
        return versionCode;
    }

    /**
     * 生成一个去掉“-”的随机UUID
     *
     * @return 随机UUID字符串
     */
    public static String generateUuid() {
        UUID uuid = UUID.randomUUID();
        // Example: the 36-character UUID text becomes 32 hex characters once its four hyphens are
        // removed.
        return uuid.toString().trim().replaceAll("-", "");
    }

    /**
     * 根据类名来确定对应的对象是否存在
     *
     * @param clazz 类名的类型
     * @return 存在则返回true, 否则返回false
     */
    public static boolean isClassPresent(String clazz){
        try {
            // When the class is found, Class.forName also initializes it. Only
            // ClassNotFoundException maps to false; other errors raised while loading or
            // initializing the class propagate.
            Class.forName(clazz);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static Map<String, Object> pageParamsToMap(IPageData pageData) {
        Map<String, Object> buf = new HashMap<>();
        // Each link in the chain is null-checked, so a missing page, params or event value gives
        // an empty map, never null.
        if (pageData != null && pageData.getPageParams() != null
                && pageData.getPageParams().getEventValue() != null) {
            buf.putAll(reflectFields(pageData.getPageParams().getEventValue()));
        }
        return buf;
    }


    public static Map<String, Object> reflectFields(Object obj) {
        if (obj == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        Class cla = obj.getClass();
        // Only fields declared on the object's own class are read, static ones included and
        // inherited ones not. Fields are not made accessible first, so a field whose read throws
        // is skipped.
        Field[] fields = cla.getDeclaredFields();
        Object value = null;
        for (int i = 0; i < fields.length; i++) {
            String key = fields[i].getName();
            try {
                value = fields[i].get(obj);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            // An entry is kept only for a non-empty name with a non-null value, so null fields
            // never appear as keys.
            if (!TextUtils.isEmpty(key) && value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

}
