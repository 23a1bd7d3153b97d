/*
 * Holds an id, type and duration triple and converts it to and from a JSON object keyed D, T and
 * L; parse falls back to one shared empty instance on blank or malformed input.
 */
package com.dalnorix.evs.schedulingcontrol.content;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentId {
    /**
     * One instance returned for every empty or unparsable input.
     */
    private static ContentId emptyDataId = new ContentId("", "", "");

    public String id;
    public String type;
    public String duration;
	
	public ContentId(String id, String type, String duration) {
        this.id = id;
        this.type = type;
        this.duration = duration;
	}
	
	public String build() {
		return toString();
	}
	
	// Serialized keys: "D" = id, "T" = type, "L" = duration
	public String toString() {
		String tmp;
		try {
			JSONObject json = new JSONObject();
			json.put("D", id);
			json.put("T", type);
			json.put("L", duration);
			tmp = json.toString();
		} catch (JSONException e) {
			// The fallback keeps the same three keys, with empty values.
			tmp =  "{\"D\":\"\",\"T\":\"\",\"L\":\"\"}";
		}
		return tmp;
	}
	
	static public ContentId parse(String path) {
        if (TextUtils.isEmpty(path)) {
            return emptyDataId;
        }
        JSONObject jo;
		try {
			jo = new JSONObject(path);
			// optString gives an empty string for a missing key, so partial JSON still yields an
			// instance.
			String f = jo.optString("D");
			String t = jo.optString("T");
            String l = jo.optString("L");
			return new ContentId(f, t, l);
		} catch (Exception e) {
			return emptyDataId;
		}
	}
}
