/*
 * Reads the asset version/version_info_target.xml and copies its config and factory entries into
 * the static configData shared by every instance. initData walks the config and versionNumber
 * nodes, then the factory node, and hands the factory's children to parseFunc for the FUNCTION_
 * switches. Any exception, such as one from a missing asset or node, is caught and printed, so
 * configData may end up only partly filled.
 */
package com.dalnorix.evs.version;

import android.text.TextUtils;

import com.dalnorix.evs.App;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class XmlConfig {
    private static final String TAG = XmlConfig.class.getSimpleName();
    private static final String TARGET_FILE_PATH = "version/version_info_target.xml";
    /**
     * Because this is static, AppConfigManager and every XmlConfig see the same object, and
     * initData overwrites its fields in place.
     */
    public static ConfigData configData = new ConfigData();

    public void initData() {
        try {
            XulDataNode xmlCfg = XulDataNode.build(getAssets(TARGET_FILE_PATH));
            XulDataNode config = xmlCfg.getChildNode("config");
            // Entries under config pass an empty string as the fallback, while the factory entries
            // below pass none.
            configData.mgtvChannelName = config.getChildNodeValue("mgtvChannelName", "");
            configData.releaseType = config.getChildNodeValue("releaseType", "");
            XulDataNode version = config.getChildNode("versionNumber");
            configData.majorVersion = version.getChildNodeValue("majorVersion", "");
            configData.minorVersion = version.getChildNodeValue("minorVersion", "");
            configData.patchVersion = version.getChildNodeValue("patchVersion", "");

            XulDataNode factory = xmlCfg.getChildNode("factory");
            configData.factoryId = factory.getChildNodeValue("factoryId");
            configData.factoryInnerName = factory.getChildNodeValue("factoryInnerName");
            configData.policy = factory.getChildNodeValue("policy");
            configData.cooperationCode = factory.getChildNodeValue("cooprationCode");

            String deviceFactoryName = factory.getChildNodeValue("deviceFactoryName");
            String apkFactoryName = factory.getChildNodeValue("factoryName");
            // With factoryName A and deviceFactoryName B the result is A_B, and an empty device
            // name leaves just A.
            configData.factoryName = TextUtils.isEmpty(deviceFactoryName) ? apkFactoryName : apkFactoryName + "_" + deviceFactoryName;

            configData.deviceCodeMajor = factory.getChildNodeValue("deviceCodeMajor");
            configData.deviceCodeMinor = factory.getChildNodeValue("deviceCodeMinor");
            configData.N1AUrl = factory.getChildNodeValue("N1AUrl");
            configData.platformType = factory.getChildNodeValue("platformType");

            // parseFunc walks from the first child through its siblings, so option elements must
            // sit directly under factory next to the other entries.
            XulDataNode option = factory.getFirstChild();
            parseFunc(option);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Collects <option name="FUNCTION_...">true|false</option> siblings into configData.functions.
    private void parseFunc(XulDataNode option) {
        if (option == null) {
            return;
        }
        Map<String, Boolean> funcs = new HashMap<String, Boolean>();
        String name, value;
        while (option != null) {
            // Siblings that are not options, and options without a FUNCTION_ name, are skipped; a
            // repeated name keeps its last value.
            if ("option".equals(option.getName())) {
                name = option.getAttributeValue("name");
                if (!TextUtils.isEmpty(name) && name.startsWith("FUNCTION_")) {
                    value = option.getValue();
                    XulLog.d(TAG, name + "=" + value + ";");
                    funcs.put(name, optGetBoolean(value));
                }
            }
            option = option.getNext();
        }

        // The map is assigned only after the whole walk, and it replaces any earlier map even when
        // it is empty.
        configData.functions = funcs;
    }

    private boolean optGetBoolean(String bool) {
        // Only the exact lowercase text true counts, so True, 1 or a null value all give false.
        return "true".equals(bool);
    }

    public InputStream getAssets(String fileName) {
        InputStream inputStream = null;
        try {
            // On IOException the error is logged and null is returned to the caller.
            inputStream = App.getAppContext().getAssets().open(fileName, 0);
        } catch (IOException e) {
            XulLog.e(TAG, e);
        }
        return inputStream;
    }
}
