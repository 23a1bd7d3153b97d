/*
 * Turns "html" control events into a web page. onStart wraps the event's content attribute in a
 * minimal UTF-8 HTML document and opens ExtWebBehavior's page with a JSON extra holding content
 * and end_time, the same keys ExtWebBehavior.onNewData reads. onStart also captures the container
 * behavior, which addBehavior hands to the page's behavior as its parent for the blurred backdrop.
 * changeData sends new content to the page already open instead of opening another.
 */
package com.dalnorix.plugin.extweb;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.schedulingcontrol.base.Controllable;
import com.dalnorix.evs.schedulingcontrol.base.PpBaseBehavior;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtWebFacade extends Controllable {
    private final BasePlugin plugin;

    /**
     * Container behavior taken in onStart. Until onStart has run it stays null, and no parent is
     * passed on.
     */
    private XulUiBehavior behavior;

    public ExtWebFacade(BasePlugin plugin) {
        super("html");
        this.plugin = plugin;
    }

    @Override
    protected void addBehavior(PpBaseBehavior behavior) {
        super.addBehavior(behavior);
        // The parent is handed over only after super.addBehavior, and only when onStart has
        // already captured a container.
        if (this.behavior != null) {
            PpBaseBehavior ppBaseBehavior = target.get();
            if (ppBaseBehavior != null) {
                ppBaseBehavior.onGetParentBehavior(this.behavior);
            }
        }
    }

    @Override
    protected void onStart(XulDataNode event) {
        behavior = UiManager.get().getContainerBehavior();
        PluginIntent intent = new PluginIntent();
        JSONObject data = new JSONObject();
        try {
            // The content attribute is inserted into the body as is, without escaping, so it can
            // carry any HTML markup.
            String content = "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "    <meta charset=\"utf-8\">\n" +
                    "    <title></title>\n" +
                    "</head>\n" +
                    "<body>\n" + event.getAttributeValue("content") + "</body>\n" +
                    "</html>";
            data.put("content", content);
            data.put("end_time", event.getAttributeValue("end_time"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.setExtra(data.toString());
        intent.setPageId(ExtWebBehavior.PAGE_ID);
        plugin.openPage(intent);
    }

    /**
     * Returns the page's onNewData result, or false when no behavior is live. For example, a call
     * before the page opens returns false and changes nothing.
     */
    public boolean changeData(XulDataNode event) {
        if (target != null) {
            PpBaseBehavior ppBaseBehavior = target.get();
            if (ppBaseBehavior != null) {
                JSONObject data = new JSONObject();
                try {
                    String content = "<!DOCTYPE html>\n" +
                            "<html>\n" +
                            "<head>\n" +
                            "    <meta charset=\"utf-8\">\n" +
                            "    <title></title>\n" +
                            "</head>\n" +
                            "<body>\n" + event.getAttributeValue("content") + "</body>\n" +
                            "</html>";
                    data.put("content", content);
                    data.put("end_time", event.getAttributeValue("end_time"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return ppBaseBehavior.onNewData(data.toString());
            }
        }
        return false;
    }

}
