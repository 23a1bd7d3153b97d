/*
 * Reads environment settings held by EnvironmentsProvider, either asynchronously through a local
 * XulDataService query that reports to an OnLoadListener, or directly by key and domain.
 */
package com.dalnorix.evs.utils;

import android.text.TextUtils;

import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class EnvironmentsLoader {
    public static final String TAG = "EnvironmentsLoader";

    public static final String KEY_USER_NAME = "@user_name";
    public static final String KEY_ALIAS_NAME = "@alias_name";
    public static final String KEY_TOKEN = "@user_token";
    public static final String KEY_USER_LOGIN_ID = "@user_login_id";
    public static final String KEY_USER_ID = "@user_id";

    private EnvironmentsLoader() {
    }

    public static void getEnvironment(String key, final OnLoadListener listener, String... domain) {
        // A null listener is rejected at once; an empty key still reports null to the listener, on
        // the calling thread and before any query is made.
        if (listener == null) {
            throw new NullPointerException("listener is null! ");
        }
        if (TextUtils.isEmpty(key)) {
            XulLog.e(TAG, "key can't be null or empty");
            listener.onLoad(null);
            return;
        }
        XulDataCallback xdService = new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                super.onResult(clause, errno, data);
                // An error and an empty result both arrive as null data; errno is not passed on to
                // the listener.
                if (data != null) {
                    listener.onLoad(data);
                } else {
                    listener.onLoad(null);
                }
            }
        };

        // The query filters on Setting_Key and Setting_Domain, and the domain varargs array is
        // passed whole to is().
        XulDataService.obtainLocalDataService().query(EnvironmentsProvider.class.getName())
                .where("Setting_Key").is(key)
                .where("Setting_Domain").is(domain)
                .exec(xdService);
    }

    public static Object getEnvironment(String key, String... domain) {
        return EnvironmentsProvider.getSetting(key, domain);
    }

    public static String getEnvironmentAsString(String key, String... domain) {
        return EnvironmentsProvider.getSettingAsString(key, domain);
    }

    public interface OnLoadListener {
        void onLoad(XulDataNode data);
    }
}
