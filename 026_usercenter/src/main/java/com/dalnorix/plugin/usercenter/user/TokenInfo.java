/*
 * Reads and writes the user's auth token in the shared environment settings store, under the same
 * "@user_token" key in both directions.
 */
package com.dalnorix.plugin.usercenter.user;

import android.text.TextUtils;

import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.utils.EnvironmentsLoader;

public class TokenInfo {
    private String authToken;
    private long expireTime;
    private long refreshTime;


    public static String getAuthToken() {
        String authToken = EnvironmentsLoader.getEnvironmentAsString("@user_token");
        // A null or empty stored value is returned as an empty string, so callers never get null
        // back.
        if (TextUtils.isEmpty(authToken)){
            authToken = "";
        }

        return authToken;
    }

    /**
     * The token is stored as a global setting, which is what getAuthToken later reads.
     */
    public static void saveAuthToken(String token) {
        EnvironmentsProvider.insertGlobalSetting("@user_token",token);
    }
}
