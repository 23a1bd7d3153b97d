/*
 * Static accessors for the current user's identity fields. Each save method writes a value as a
 * global setting under a fixed key through EnvironmentsProvider, and each get method reads that
 * key back through EnvironmentsLoader. Reads turn a null or empty result into "", so callers never
 * receive null.
 */
package com.dalnorix.plugin.usercenter.user;

import android.text.TextUtils;

import com.dalnorix.evs.provider.EnvironmentsProvider;
import com.dalnorix.evs.utils.EnvironmentsLoader;

public class UserInfo {

    /**
     * Public keys let other code read or write the same entries; the user and enterprise code keys
     * are only read here, with no matching save method.
     */
    public static final String KEY_ENTERPRISE_ID = "key_enterprise_id";
    public static final String KEY_USER_CODE = "key_user_code";
    public static final String KEY_ENTERPRISE_CODE = "key_enterprise_code";

    public static String getUserId() {
        return getEnvironmentString("@user_id");
    }

    public static void saveUserId(String userId) {
        EnvironmentsProvider.insertGlobalSetting("@user_id", userId);
    }

    public static String getUserName() {
        return getEnvironmentString("@user_name");
    }

    public static void saveUserName(String userId) {
        EnvironmentsProvider.insertGlobalSetting("@user_name", userId);
    }

    public static void saveAliasName(String name) {
        EnvironmentsProvider.insertGlobalSetting("@alias_name", name);
    }
    public static String getAliasName() {
        return getEnvironmentString("@alias_name");
    }

    public static String getUserLoginId() {
        return getEnvironmentString("@user_login_id");
    }

    public static void saveUserLoginId(String userId) {
        EnvironmentsProvider.insertGlobalSetting("@user_login_id", userId);
    }

    public static String getEnterpriseId() {
        return getEnvironmentString(KEY_ENTERPRISE_ID);
    }

    public static void saveEnterpriseId(String userId) {
        EnvironmentsProvider.insertGlobalSetting(KEY_ENTERPRISE_ID, userId);
    }

    /**
     * Shared read path: TextUtils.isEmpty covers both null and "", so a missing key and a stored
     * empty string both yield "".
     */
    private static String getEnvironmentString(String key) {
        String result = EnvironmentsLoader.getEnvironmentAsString(key);
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }

    /**
     * Same null-to-empty normalization as getEnvironmentString, written inline.
     */
    public static String getEnterpriseCode() {
        String result = EnvironmentsLoader.getEnvironmentAsString(KEY_ENTERPRISE_CODE);
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }

    public static String getUserCode() {
        String result = EnvironmentsLoader.getEnvironmentAsString(KEY_USER_CODE);
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }
}
