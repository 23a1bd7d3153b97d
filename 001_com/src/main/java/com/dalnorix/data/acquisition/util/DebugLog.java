/*
 * Thin wrappers over android.util.Log that print only while STCBigDataConfig.isDebug() is true,
 * prefixing the tag with "STCLOG" and the message with " -- ".
 */
package com.dalnorix.data.acquisition.util;

import android.util.Log;

import com.dalnorix.data.acquisition.STCBigDataConfig;

/**
 * logError为错误日志的输出
 * logDebug为调试日志的输出
 */
public class DebugLog {
    public static void logError(String tag, String msg) {
        if (STCBigDataConfig.isDebug()) {
            Log.e("STCLOG" + tag, " -- " + msg);
        }
    }

    public static void logDebug(String tag, String msg) {
        if (STCBigDataConfig.isDebug()) {
            Log.d("STCLOG" + tag, " -- " + msg);
        }
    }
}
