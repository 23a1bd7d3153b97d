/*
 * Stores SDK settings as strings or string sets in a private SharedPreferences file, reached
 * through one lazily built, synchronized singleton. Reads never return null: an empty key and a
 * missing value both give "", and getLong parses that text and falls back to the caller's default.
 * Writes go through putValue, which turns a null value into remove, and every edit is applied
 * asynchronously.
 */
package com.dalnorix.data.acquisition.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalnorix.data.acquisition.util.AppContext;

import java.util.Set;

/**
 * 主要用于保存SDK中的一些配置参数
 */
public final class ParameterConfig {
    /**
     * Built on the first getInstance call, which needs AppContext to be set already, since
     * AppContext.getContext throws otherwise.
     */
    private static ParameterConfig instance = null;
    private SharedPreferences prefs = null;

    private ParameterConfig(Context ctx) {
        prefs = ctx.getSharedPreferences("parameter_config", Context.MODE_PRIVATE);
        // Only a file with no keys at all gets this empty apply; existing contents are left
        // unchanged.
        if (prefs.getAll().isEmpty()) {
            commit();
        }
    }

    /**
     * 让ParameterConfig变为单例模式
     *
     * @return ParameterConfig对象
     */
    public static synchronized ParameterConfig getInstance() {
        if (instance == null) {
            instance = new ParameterConfig(AppContext.getContext());
        }
        return instance;
    }

    private void commit() {
        prefs.edit().apply();
    }

    /**
     * 获取prefs中key对应的值(String类型)
     *
     * @param key 键值
     * @return 值
     */
    public String getString(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return prefs.getString(key, "");
    }

    public String getStringValue(String key) {
        return String.valueOf(getString(key));
    }

    /**
     * Example: a stored "1500" returns 1500, while a missing key reads as "", which fails to
     * parse, so def is returned.
     */
    public long getLong(String key, long def) {
        long value = def;
        try {
            value = Long.valueOf(getStringValue(key));
        } catch (NumberFormatException e) {
            //ignore
        }
        return value;
    }

    /**
     * 将配置参数写入配置文件中，value为null时删除该键
     *
     * @param key   键值
     * @param value 参数值
     * @return 是否写入了参数值
     */
    public boolean putValue(String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        if (null == value) {
            remove(key);
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // A Set is written as a string set; any other value is stored as its String.valueOf text,
        // so 42 is stored as "42" and can be read back through getString or getLong.
        if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
        return true;
    }

    /**
     * 删除key对应的值
     *
     * @param key 键值
     * @return 是否成功运行该过程
     */
    public boolean remove(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
        return true;
    }
}
