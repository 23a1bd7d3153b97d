/*
 * Answers every query clause by fetching upgrade details over HTTP and reshaping them into one
 * "upgrade_info" node. register adds an instance to the data service under TARGET_NAME.
 * execQueryClause returns an operation whose exec starts a GET request that carries the app's
 * version code. The response handler parses the JSON, copies the type, title, item values and
 * download url, then delivers the node, or an error, through the context to the caller's callback.
 */
package com.dalnorix.plugin.upgrade;

import com.dalnorix.evs.App;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulSystemUtil;

public class UpgradeProvider extends DataProvider {
    public static final String TARGET_NAME = "UpgradeProvider";

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1,
                new UpgradeProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // The clause content is not inspected, so any query to this provider runs the same upgrade
        // check.
        return doCheckUpgrade(ctx, clauseInfo);
    }

    private XulDataOperation doCheckUpgrade(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q3_a_1");
                httpTask.addQuery("evs_version_code", XulSystemUtil.getAppVersion(App.getAppContext()));
                // The request runs asynchronously, so exec returns before any result exists; the
                // outcome reaches the callback later from onResult.
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        try {
                            // Any exception while parsing or reading the response ends in the
                            // catch below, so the caller gets an error instead of a partial node.
                            XulDataNode root = XulDataNode.buildFromJson(response.data);
                            XulDataNode data = root.getChildNode("data");

                            XulDataNode appUpgrade = data.getChildNode("app_upgrade");
                            XulDataNode upgradeInfo = XulDataNode.obtainDataNode("upgrade_info");
                            String type = appUpgrade.getAttributeValue("type");
                            upgradeInfo.appendChild("type", type);
                            String title = appUpgrade.getAttributeValue("title");
                            upgradeInfo.appendChild("title", title);

                            XulDataNode itemParent = appUpgrade.getChildNode("item");
                            // A missing "item" node adds no entries; otherwise each child adds its
                            // own "item" entry, kept in response order.
                            XulDataNode item = itemParent == null ? null : itemParent.getFirstChild();
                            for (; item != null; item = item.getNext()) {
                                String value = item.getValue();
                                upgradeInfo.appendChild("item", value);
                            }

                            XulDataNode appVersion = data.getChildNode("app_version");
                            String url = appVersion.getAttributeValue("url");
                            upgradeInfo.appendChild("url", url);

                            ctx.deliverResult(callback, clauseInfo.getClause(), upgradeInfo);
                        } catch (Exception e) {
                            XulDataService.Clause clause = clauseInfo.getClause();
                            // Every failure uses the same code -1, and the exception itself is
                            // discarded.
                            clause.setError(-1);
                            ctx.deliverError(callback, clause);
                        }
                        // The handler returns 0 whether it delivered a result or an error.
                        return 0;
                    }

                });
                return true;
            }
        };
    }
}
