/*
 * Base behavior for portal (entry) pages that turns the page's config into view data at startup.
 * On startup it passes the page id and config data to ComPortalParser with itself as the listener,
 * so subclasses must implement onParsed, onError and onCompleted to receive the parsed nodes.
 * Parse exceptions are routed to onParseConfigError, which subclasses can override. A click on a
 * recommended item first tries to launch a third-party app; if that does not happen, it opens a
 * plugin page built from the item's action node. For reporting, the page id doubles as the event
 * source.
 */
package com.dalnorix.plugin.base.portal;

import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.plugin.base.utils.ComPortalParser;
import com.dalnorix.plugins.app.content.PluginIntent;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * 类说明：入口页控制中心逻辑
 */
public abstract class BasePortalBehavior extends BaseBehavior implements ComPortalParser.PortalParseListener, StcBigDataPageReportObj {

    public BasePortalBehavior(XulPresenter presenter, BasePlugin plugin) {
        super(presenter, plugin);
    }

    @Override
    protected void appOnStartUp(boolean isFirst) {
        super.appOnStartUp(isFirst);
        try {
            // Parsing runs synchronously, so all listener callbacks have fired before this
            // returns; an empty page id or null config returns without any callback at all.
            ComPortalParser.parseConfig(getPageId(), getConfigData(), this);
        } catch (Exception e) {
            onParseConfigError(e);
        }
    }

    /**
     * portal config parse error.
     */
    protected void onParseConfigError(Exception e) {
        e.printStackTrace();
    }

    /**
     * 获取portal页面所在ID
     */
    @Override
    public abstract String getPageId();

    protected void handleClick(XulView view) {
        if (!startThirdApp(view)) {
            XulLog.d("BaseBehavior", "recommend item clicked.");
            // The binding data is the item node built by ComPortalParser.buildData, so "action" is
            // the cloned config action and "id" is the DataId string built from it.
            XulDataNode data = view.getBindingData(0);
            XulDataNode clickNode = data.getChildNode("action");
            String id = data.getChildNodeValue("id");
            // Items whose config had no action node do nothing on click.
            if (clickNode != null) {
                // The action node's text value is used as the plugin config id, and the item id is
                // passed along as the intent's extra.
                String configId = clickNode.getValue();
                PluginIntent pluginIntent = new PluginIntent(configId);
                pluginIntent.setExtra(id);
                startPluginPage(pluginIntent);
            }
        }
    }

    @Override
    public String getPageType() {
        return "p_index";
    }

    @Override
    public String getEventSource() {
        return getPageId();
    }
}
