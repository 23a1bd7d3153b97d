/*
 * Carries one schedule entry's id, type, duration, url and name. It serialises them to compact
 * JSON under the keys D, T, L, U and N, and parse reads that form back.
 */
package com.dalnorix.evs.schedulingcontrol.content;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleResource{
    public String id;
    public String type;
    public String duration;
    public String url;
    public String name;
    /**
     * Template for the result of parse on empty or unparsable input. Each such result is a
     * separate copy, so changing its fields affects no other result.
     */
    private static ScheduleResource emptyDataId = new ScheduleResource("","","");

    public ScheduleResource(String id, String type, String duration) {
        this.id = id;
        this.type = type;
        this.duration = duration;
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The JSON form produced here is what Album stores for each sub-video and what parse reads
     * back.
     */
    public String build() {
        return toString();
    }

    @Override
    public String toString() {
        // Returned with all keys empty if building the JSON throws. A null field is omitted from
        // the output, since org.json drops a key put with a null value.
        String ret = "{\"D\":\"\",\"T\":\"\",\"L\":\"\",\"U\":\"\",\"N\":\"\"}";
        try {
            JSONObject json = new JSONObject();
            json.put("D", id);
            json.put("T", type);
            json.put("L", duration);
            json.put("U", url);
            json.put("N", name);
            ret = json.toString();
        } catch (JSONException e) {
        }
        return ret;
    }


    /**
     * optString yields "" for a missing key, so a url or name that was null before toString comes
     * back as "". Empty or malformed input gives empty id, type and duration with null url and
     * name.
     */
    public static ScheduleResource parse(String s) {
        if (TextUtils.isEmpty(s)) {
            return new ScheduleResource(emptyDataId.id, emptyDataId.type, emptyDataId.duration);
        }
        ScheduleResource ret;
        try {
            JSONObject json = new JSONObject(s);
            String D = json.optString("D");
            String T = json.optString("T");
            String L = json.optString("L");
            String U = json.optString("U");
            String N = json.optString("N");
            ret = new ScheduleResource(D, T, L);
            ret.url=U;
            ret.name = N;
        } catch (Exception e) {
            ret = new ScheduleResource(emptyDataId.id, emptyDataId.type, emptyDataId.duration);
        }
        return ret;
    }

}
