/*
 * Builds the launch parameters for the full-screen player page and delivers them. onStart turns a
 * XUL data node into a JSON string and opens the page with PAGE_ID, passing that string as the
 * intent extra. changeData builds the same JSON from a new node and hands it to the attached
 * behavior's onNewData. Both paths share createParams, so the first launch and later updates use
 * one format.
 */
package com.dalnorix.plugin.ppfullscreen;

import com.dalnorix.evs.schedulingcontrol.base.Controllable;
import com.dalnorix.evs.schedulingcontrol.base.PpBaseBehavior;
import com.dalnorix.evs.schedulingcontrol.content.ScheduleResource;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xul.XulDataNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenFacade extends Controllable {

    private final BasePlugin plugin;

    public FullScreenFacade(BasePlugin plugin) {
        super("full_screen");
        this.plugin = plugin;
    }

    @Override
    protected void onStart(XulDataNode data) {
        JSONObject obj = createParams(data);
        PluginIntent intent = new PluginIntent();
        intent.setExtra(obj.toString());
        intent.setPageId(MediaAndImagePlayerBehavior.PAGE_ID);
        plugin.openPage(intent);
    }

    /**
     * Copies the stay_time, start_time, end_time, type and original attributes into the JSON, with
     * stay_time stored under the key interval, and fixes anim to alpha. A JSONException is only
     * printed, so the caller still gets the object holding whatever was put before the failure.
     */
    private JSONObject createParams(XulDataNode data) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("anim", "alpha");
            String stayTime = data.getAttributeValue("stay_time");
            String startTime = data.getAttributeValue("start_time");
            String endTime = data.getAttributeValue("end_time");
            String type = data.getAttributeValue("type");
            String original = data.getAttributeValue("original");
            obj.put("end_time", endTime);
            obj.put("start_time", startTime);
            obj.put("interval", stayTime);
            obj.put("type", type);
            obj.put("original", original);

            JSONArray array = new JSONArray();
            XulDataNode contentIdsNode = data.getChildNode("content_ids");
            // Walks the content_ids children in sibling order. Each array element is the string
            // that ScheduleResource.build returns for that child's value, type and duration
            // attribute, so the array holds strings rather than nested objects. With no children,
            // contents is an empty array.
            if (contentIdsNode.hasChild()) {
                XulDataNode tmp = contentIdsNode.getFirstChild();
                while (tmp != null) {
                    ScheduleResource resource = new ScheduleResource(tmp.getValue(), tmp.getAttributeValue("type"), tmp.getAttributeValue("duration"));
                    String json = resource.build();
                    array.put(json);

                    tmp = tmp.getNext();
                }
            }
            obj.put("contents", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Returns false when no behavior is attached or the reference no longer yields one. Otherwise
     * it returns whatever that behavior's onNewData reports.
     */
    public boolean changeData(XulDataNode data) {
        if (target != null) {
            PpBaseBehavior behavior = target.get();
            if (behavior != null) {
                JSONObject obj = createParams(data);
                return behavior.onNewData(obj.toString());
            }
        }
        return false;
    }
}
