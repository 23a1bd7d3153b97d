/*
 * Turns a JSON parameter string into a schedule playlist and reports it to a Callback in two
 * steps: onGetEndTime is called first and directly, then onPlaylist. Each entry of "contents" is
 * parsed into a ScheduleResource. Non-image types first pass through
 * ScheduleContentManager.parseMedia2SingleVideo, and every non-empty list goes through getPath, so
 * onPlaylist arrives from that callback rather than from this method. Malformed JSON and a missing
 * or empty contents array both end with onPlaylist receiving a null list.
 */
package com.dalnorix.plugin.ppfullscreen;

import com.dalnorix.evs.business.C;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleContentManager;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleResource;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistBuilder {

    public interface Callback {
        void onGetEndTime(long endTime);

        void onPlaylist(List<ScheduleResource> resources, long startTime);
    }

    public void fetchPlaylist(final String params, final Callback callback) {
        JSONObject json;
        try {
            json = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                // With unparseable input the current time is reported as the end time, so the
                // caller treats the schedule as already over.
                callback.onGetEndTime(XulTime.currentTimeMillis());
                callback.onPlaylist(null, 0);
            }
            return;
        }

        // -1 marks a missing end_time; optLong gives 0 for a missing start_time below.
        final long endTime = json.optLong("end_time", -1);
        if (callback != null) {
            callback.onGetEndTime(endTime);
        }
        final long startTime = json.optLong("start_time");
        final String type = json.optString("type");
        JSONArray contents = json.optJSONArray("contents");
        if (contents != null && contents.length() > 0) {
            final List<ScheduleResource> resources = new ArrayList<>();
            for (int i = 0; i < contents.length(); i++) {
                final ScheduleResource sr = ScheduleResource.parse(contents.optString(i));
                resources.add(sr);
            }
            // The declared type, not each entry, decides whether the video-merging step runs for
            // the whole list.
            if (!C.Res.isImage(type)) {
                ScheduleContentManager.INSTANCE.parseMedia2SingleVideo(resources, new ScheduleContentManager.Callback<List<ScheduleResource>>() {
                    @Override
                    public void onResult(final List<ScheduleResource> resources) {
                        ScheduleContentManager.INSTANCE.getPath(resources, new ScheduleContentManager.Callback<Void>() {
                            @Override
                            public void onResult(Void entity) {
                                if (callback != null) {
                                    callback.onPlaylist(resources, startTime);
                                }
                            }
                        });
                    }
                });
            } else {
                ScheduleContentManager.INSTANCE.getPath(resources, new ScheduleContentManager.Callback<Void>() {
                    @Override
                    public void onResult(Void entity) {
                        if (callback != null) {
                            callback.onPlaylist(resources, startTime);
                        }
                    }
                });
            }
        } else {
            if (callback != null) {
                // The start time is still passed on, so the caller can tell an empty playlist from
                // a parse failure, which passes 0.
                callback.onPlaylist(null, startTime);
            }
        }
    }
}
