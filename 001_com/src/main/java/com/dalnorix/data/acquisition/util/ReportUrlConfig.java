package com.dalnorix.data.acquisition.util;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.beanInternal.AppSessionBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.ErrorBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.HeartBeatBean_SDKSDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.PerformanceBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.PlayActionBean_SDKSDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.SpeedBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.StartUpBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.UserActionBean_SDKPrivate;
import com.dalnorix.data.acquisition.manager2.event.EventDispatcher;

import java.util.HashMap;
import java.util.Map;

public class ReportUrlConfig {
    /**
     * A static map that is not synchronized; only setReportUrl writes it and only getUrl reads it.
     */
    private static Map<Class, String> urlByClass = new HashMap<>();
    public static void setReportUrl(String reportUrl) {
        if (!TextUtils.isEmpty(reportUrl) && reportUrl.startsWith("http://")) {
            // If the URL already names an endpoint file, everything after its last slash is cut,
            // so ".../p/n603_a_1.php" becomes ".../p/". Otherwise a trailing slash is added when
            // missing.
            if (reportUrl.contains("n603_")) {
                reportUrl = reportUrl.substring(0, reportUrl.lastIndexOf("/") + 1);
            } else {
                if (!reportUrl.endsWith("/")) {
                    reportUrl = reportUrl + "/";
                }
            }
            // The entries are overwritten one by one, so a second valid call replaces each URL
            // with its new form.
            urlByClass.put(HeartBeatBean_SDKSDKPrivate.class, reportUrl + "n603_a_1.php");
            urlByClass.put(PlayActionBean_SDKSDKPrivate.class, reportUrl + "n603_a_2.php");
            urlByClass.put(ErrorBean_SDKPrivate.class, reportUrl + "n603_a_3.php");
            urlByClass.put(SpeedBean_SDKPrivate.class, reportUrl + "n603_a_4.php");
            urlByClass.put(StartUpBean_SDKPrivate.class, reportUrl + "n603_a_5.php");
            urlByClass.put(UserActionBean_SDKPrivate.class, reportUrl + "n603_a_6.php");
            urlByClass.put(PerformanceBean_SDKPrivate.class, reportUrl + "n603_a_7.php");
            urlByClass.put(AppSessionBean_SDKPrivate.class, reportUrl + "n603_a_8.php");

            EventDispatcher.getInstance().notifyEvent(513);
        } else {
            DebugLog.logError("-BASEINFO", "illegal reportUrl");
            urlByClass.clear();
            EventDispatcher.getInstance().notifyEvent(514);
        }
    }

    public static String getUrl(Class cls) {
        // Any class without an entry, including every class before a valid URL is set, gets ""
        // rather than null.
        return urlByClass.get(cls) == null ? "" : urlByClass.get(cls);
    }
}
