/*
 * Turns user-action calls into UserActionData records and stamps each one with the current time
 * and a page session id. Each record goes straight to the engine's user-action reporter rather
 * than to the background executor.
 */
package com.dalnorix.data.acquisition.manager2.action;

import com.dalnorix.data.acquisition.beanInternal.UserActionData;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.data2.ReportInfo;
import com.dalnorix.data.acquisition.data2.report.ReportSink;
import com.dalnorix.data.acquisition.manager2.BaseManager;
import com.dalnorix.data.acquisition.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UserActionManager extends BaseManager implements UserActionListener {
    private static volatile UserActionManager instance;

    private UserActionManager(ReportInfo context, ReportSink callback) {
        super(context, callback);
    }

    /**
     * Only the first call's context and sink are used; later calls return the existing instance
     * and ignore their arguments.
     */
    public static UserActionManager getInstance(ReportInfo context, ReportSink callback) {
        if (instance == null) {
            synchronized (UserActionManager.class) {
                if (instance == null) {
                    instance = new UserActionManager(context, callback);
                }
            }
        }
        return instance;
    }

    @Override
    public void trackEvent(String event_name, String event_source, String event_target, Map<String, String> event_value) {
        // Copies the caller's map so that later changes to it do not reach the record; a null map
        // yields no extras.
        Map<String, String> tmp = new HashMap<>();
        if (event_value != null) {
            Set<Map.Entry<String, String>> entries = event_value.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                tmp.put(entry.getKey(), entry.getValue());
            }
        }

        UserActionData data = new UserActionData();
        data.event_name = event_name;
        data.event_source = event_source;
        data.event_target = event_target;
        data.event_time = String.valueOf(System.currentTimeMillis());
        // Ad show and click events each get a fresh random page_sid, while every other event
        // shares the context's current page session id.
        if ("show_ad".equals(event_name) || "click_ad".equals(event_name)) {
            data.page_sid = DeviceUtils.generateUuid();
        } else {
            data.page_sid = (getContext().getPageSid2());
        }
        data.event_value.putAll(tmp);

        // Handed to the user-action reporter on the caller's thread, not through this manager's post.
        AcquisitionEngine.getInstance().getUserActionListener().report(data);
    }

}
