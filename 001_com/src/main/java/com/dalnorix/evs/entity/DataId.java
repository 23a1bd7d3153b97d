/*
 * Holds a three-part identifier and serializes it as a JSON object with keys F, S and T, falling
 * back to a fixed JSON string with empty values if building fails.
 */
package com.dalnorix.evs.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataId {
    public String fId;
    public String sId;
    public String type;

    public DataId(String fId, String sId, String type) {
        this.fId = fId;
        this.sId = sId;
        this.type = type;
    }

    public DataId(String fId, String type) {
        // The second part becomes the empty string, so new DataId("12", "movie") serializes with F
        // "12", S "" and T "movie".
        this(fId, "", type);
    }

    public String build() {
        return toString();
    }

    @Override
    public String toString() {
        String idString = "{\"F\":\"\",\"S\":\"\",\"T\":\"\"}";
        try {
            JSONObject jo = new JSONObject();
            jo.put("F", fId);
            jo.put("S", sId);
            jo.put("T", type);
            idString = jo.toString();
        } catch (JSONException e) {
            // ignore
        }
        return idString;
    }

    public boolean isValid() {
        // Only the first part is checked; null or "" makes the id invalid whatever the other
        // fields hold.
        return !TextUtils.isEmpty(fId);
    }
}
