/*
 * Holds process-wide feature switches as public static booleans whose declared values are the
 * defaults. AppConfigManager overwrites them from the FUNCTION_ options in the version XML, and
 * dumpData logs their current values.
 */
package com.dalnorix.evs.version;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class AppFunction {
    public static boolean FUNCTION_ENABLE_TRANSFORM_URL = true;
    public static boolean FUNCTION_ENABLE_URL_ENCRYPT = true;
    public static boolean FUNCTION_ENABLE_OTTTV_PROXY = false;
    public static boolean FUNCTION_ENABLE_DRM = false;
    public static boolean FUNCTION_ENABLE_BIGDATA_REPORT = false;
    public static boolean FUNCTION_ENABLE_WECHAT_CONTROL = false;
    public static boolean FUNCTION_IS_TEST_MODE = false;

    public static void dumpData() {
        Field[] fields = AppFunction.class.getDeclaredFields();
        Log.i("AppFuncCfg", "--------------------- dumpData begin ---------------------");
        for (Field f : fields) {
            if (!Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            // Each static field is read reflectively and logged as name = value, and a failed read
            // only skips that line.
            f.setAccessible(true);
            try {
                Object v = f.get(null);
                Log.i("AppFuncCfg", String.format("\t AppFuncCfg.%s = %s", f.getName(), v.toString()));
            } catch (Exception ignored) {
            }
        }
        Log.i("AppFuncCfg", "--------------------- dumpData end ---------------------");
    }
}
