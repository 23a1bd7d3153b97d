package com.dalnorix.evs.utils;

import com.dalnorix.xulapp.utils.XulLog;

import java.util.HashMap;
import java.util.Map;

/**
 * time(key) twice measures a span: the first call with a key starts it, the second logs the
 * milliseconds since then and forgets the key.
 */
public class TimeTracker {
    private static final String TAG = "TimeTracker";
    private static final Map<String, Long> startTimes = new HashMap<>();

    public static synchronized void time(String key) {
        Long start = startTimes.remove(key);
        if (start == null) {
            startTimes.put(key, System.currentTimeMillis());
        } else {
            XulLog.i(TAG, key + " = " + (System.currentTimeMillis() - start));
        }
    }
}
