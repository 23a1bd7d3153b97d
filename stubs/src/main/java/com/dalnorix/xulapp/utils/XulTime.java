// Stand-in for the UI engine's services (utilities), written from the app's callers.
package com.dalnorix.xulapp.utils;

import java.util.Calendar;
import java.util.TimeZone;

/** The app's clock: the device clock corrected by the last syncTime, and the time zone set in whole hours. */
public class XulTime {
    private static volatile long offsetMs;
    private static volatile TimeZone timeZone = TimeZone.getDefault();

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + offsetMs;
    }

    public static TimeZone getTimeZone() {
        return timeZone;
    }

    /** E.g. 8 gives GMT+08:00. */
    public static void setTimeZoneOffset(int hours) {
        timeZone = TimeZone.getTimeZone(String.format("GMT%+03d:00", hours));
    }

    /** Adopts the server time, taken as half the round trip old when it arrived. */
    public static boolean syncTime(long serverTimeMs, long roundTripMs) {
        offsetMs = serverTimeMs + roundTripMs / 2 - System.currentTimeMillis();
        return true;
    }

    public static boolean isSameDate(long a, long b) {
        Calendar ca = Calendar.getInstance(timeZone);
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance(timeZone);
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
