package com.dalnorix.plugins.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * What a page is opened with: the fields of a PluginIntent in string form. The string is JSON,
 * e.g. {"configId":"c1","pageId":"page_x","command":"","params":"42"}; build() and toString()
 * give it, and parseLaunchParam reads it back. Null fields are left out.
 */
public class LaunchParam {
    public String configId;
    public String pageId;
    public String command;
    public String params;

    public LaunchParam(String configId, String pageId, String command, String params) {
        this.configId = configId;
        this.pageId = pageId;
        this.command = command;
        this.params = params;
    }

    public String build() {
        JSONObject json = new JSONObject(true);
        json.put("configId", configId);
        json.put("pageId", pageId);
        json.put("command", command);
        json.put("params", params);
        return json.toJSONString();
    }

    @Override
    public String toString() {
        return build();
    }

    /**
     * Null for null, empty or malformed input.
     */
    public static LaunchParam parseLaunchParam(String s) {
        try {
            JSONObject json = JSON.parseObject(s);
            if (json == null) {
                return null;
            }
            return new LaunchParam(json.getString("configId"), json.getString("pageId"),
                    json.getString("command"), json.getString("params"));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
