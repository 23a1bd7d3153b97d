/*
 * Static string map of framework settings keyed by the KEY_ constants, filled by addProperties and
 * read by queryProperties. An unknown key returns null, and adding an existing key replaces its
 * value.
 */
package com.dalnorix.plugins.app.content;

import java.util.HashMap;
import java.util.Map;

/**
 * 插件框架的配置信息管理
 */
public class Properties {
    public static final String KEY_MANAGER = "plugin_manager_name";
    public static final String KEY_WELCOME_PAGE_ID = "welcome_page_id";
    public static final String KEY_WELCOME_PAGE_FILE = "welcome_page_file";
    public static final String KEY_WELCOME_PAGE_BEHAVIOR = "welcome_page_behavior";
    private static final Map<String, String> properties;

    static {
        properties = new HashMap<>();
    }

    private Properties() {
    }

    public static void addProperties(String key, String value) {
        properties.put(key, value);
    }

    public static String queryProperties(String key) {
        return properties.get(key);
    }
}
