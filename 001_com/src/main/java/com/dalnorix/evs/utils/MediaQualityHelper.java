/*
 * Maps media quality keys to display names, using a map loaded from the attributes of the
 * persistent node media_quality_map.
 */
package com.dalnorix.evs.utils;

import android.text.TextUtils;

import com.dalnorix.evs.entity.ProviderCacheManager;
import com.dalnorix.xul.XulDataNode;

import java.util.HashMap;
import java.util.Map;

/**
 * 获得清晰度等级转化名称
 */
public class MediaQualityHelper {
    private static HashMap<String, String> qualityMaps = new HashMap<>();
    private static XulDataNode dataNode;

    public static String getQualityName(String key) {
        prepareData();
        if (!TextUtils.isEmpty(key)) {
            // Input is lowercased before lookup, so only lowercase map keys can match; "HD" with
            // no "hd" entry comes back as "hd", and a null or empty key is returned unchanged.
            key = key.toLowerCase();
            if (qualityMaps.containsKey(key)) {
                key = qualityMaps.get(key);
            }
        }

        return key;
    }

    public static void prepareData(){
        // When the load returns null, dataNode stays null and the load is tried again on the next
        // call.
        if (dataNode == null){
            qualityMaps.clear();
            dataNode = ProviderCacheManager.loadPersistentXulDataNode("media_quality_map");
            if (dataNode != null) {
                Map<String, XulDataNode> nodes = dataNode.getAttributes();
                for(Map.Entry<String, XulDataNode> entry : nodes.entrySet()){
                    qualityMaps.put(entry.getKey(), entry.getValue().getValue());
                }
            }
        }
    }
}
