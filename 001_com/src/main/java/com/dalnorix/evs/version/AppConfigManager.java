/*
 * Loads the bundled version XML once, pushes its values into the static AppVersion fields and the
 * AppFunction switches, and then answers factory and platform queries from the parsed data.
 * Callers get the lazily created singleton from instance(). They must call config() before any
 * getter, since the getters read mConfig without a null check. Later config() calls reuse the
 * first result and do not read the XML again.
 */
package com.dalnorix.evs.version;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class AppConfigManager {
    private static final String TAG = AppConfigManager.class.getSimpleName();
    private static AppConfigManager mInstance;
    private XmlConfig mConfig;

    private AppConfigManager() { }

    public static synchronized AppConfigManager instance() {
        if (mInstance == null) {
            mInstance = new AppConfigManager();
        }
        return mInstance;
    }

    /**
     * Parsing, AppVersion setup and switch copying run only on the first call, and a non-null
     * mConfig marks them as done. Returns the singleton so calls can be chained.
     */
    public AppConfigManager config(Context context) {
        if (mConfig == null) {
            mConfig = new XmlConfig();
            mConfig.initData();
            initAppVersion();
            initAppFunc();
        }

        return mInstance;
    }

    private void initAppVersion() {
        AppVersion.init(mConfig.configData);
    }

    // Copies the FUNCTION_* switches read from the XML onto the matching static fields of AppFunction.
    private void initAppFunc() {
        Field[] fields = AppFunction.class.getDeclaredFields();
        ConfigData configData = mConfig.configData;
        // When no FUNCTION_ options were parsed, every switch keeps its declared default.
        if (configData.functions == null || configData.functions.isEmpty()) {
            return;
        }

        for (Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            if (configData.functions.containsKey(field.getName())) {
                try {
                    // Only a static field whose exact name is a key in the map is changed, and map
                    // keys with no matching field are ignored.
                    field.setBoolean(null, configData.functions.get(field.getName()).booleanValue());
                    Log.i(TAG, field.getName() + " = " + String.valueOf(field.getBoolean(null)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getPlatformType() {
        String factoryName = mConfig.configData.factoryName;

        // The check is case-sensitive and runs against the combined factory name, so TW4K_X or
        // tw4k both yield OTT.
        if (TextUtils.equals("TW4K", factoryName)) {
            return "TW4K";
        }
        return "OTT";
    }

    public String getFactoryInnerName() {
        String name = mConfig.configData.factoryInnerName;
        if (!TextUtils.isEmpty(name)) {
            name = name.toLowerCase();
        }
        return name;
    }

    public String getFactoryName() {
        String name = mConfig.configData.factoryName;
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return name.toLowerCase();
    }
}
