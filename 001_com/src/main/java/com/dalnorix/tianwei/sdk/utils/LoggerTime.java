package com.dalnorix.tianwei.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoggerTime {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The current time as yyyyMMddHHmmss, e.g. "20240131235959". It names zip entries and cache
     * folders, so it holds digits only.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(currentTimeMillis()));
    }
}
