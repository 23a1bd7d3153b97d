/*
 * Chooses a JSON parser implementation at runtime by probing the classpath. If the Gson class
 * loads, Gson is used; otherwise FastJson is used if its class loads; otherwise create logs an
 * error and returns null, so callers must handle a null parser.
 */
package com.dalnorix.data.acquisition.data2.parser;

import com.dalnorix.data.acquisition.util.DebugLog;
import com.dalnorix.data.acquisition.util.DeviceUtils;

/**
 * Json parser工厂，用于保证DataParse的正确实例化（根据app中是否依赖具体解析库，动态调用）
 * 优先使用Gson解析，Gson不存在则考虑FastJson
 */
public class DataParserFactory {

    public static IDataParser create() {
        String gsonParser = "com.google.gson.Gson";
        String fastJsonParser = "com.alibaba.fastjson.JSON";

        IDataParser parser = null;

        if (DeviceUtils.isClassPresent(gsonParser)) {
            DebugLog.logDebug("-REQUEST ", "detect Gson");
            parser = new GsonParser();
        } else if (DeviceUtils.isClassPresent(fastJsonParser)) {
            DebugLog.logDebug("-REQUEST ", "detect FastJson");
            parser = new FastJsonParser();
        } else {
            DebugLog.logError("-REQUEST ", "init dataParser fail");
        }
        return parser;
    }

}
