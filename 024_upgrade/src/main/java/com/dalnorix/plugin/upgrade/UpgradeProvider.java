/*
 * Supplies upgrade data to the data service under TARGET_NAME, which UpgradeHelper.checkUpgrade
 * queries. Each query sends an HTTP GET carrying the app's version code, parses the JSON reply
 * into an "upgrade_info" node with type, title, item and url children, and delivers it to the
 * query's callback. A parse failure delivers an error instead.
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

    /**
     * Must match the name UpgradeHelper queries, or its checks find no provider.
     */
    public static final String TARGET_NAME = "UpgradeProvider";

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new UpgradeProvider());
    }

    /**
     * Every query clause is handled the same way; clauseInfo is used only to address the delivered
     * result.
     */
    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {

        return doCheckUpgrade(ctx, clauseInfo);
    }

    private XulDataOperation doCheckUpgrade(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {

        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {

                // The request goes to the endpoint key "q3_a_1" through XulHttpStack; the reply is
                // handled asynchronously in onResult.
                final XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("q3_a_1");
                httpTask.addQuery("evs_version_code", XulSystemUtil.getAppVersion(App.getAppContext()));
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(final XulHttpStack.XulHttpTask task, final XulHttpRequest request, final XulHttpResponse response) {
                        // An empty body returns -1 without delivering either a result or an error
                        // to the callback.
                        if (response.data == null) {
                            return -1;
                        }
                        try {
                            XulDataNode responseNode = XulDataNode.buildFromJson(response.data);
                            XulDataNode dataNode = responseNode.getChildNode("data");
                            XulDataNode appUpgradeNode = dataNode.getChildNode("app_upgrade");
                            XulDataNode infoNode = XulDataNode.obtainDataNode("upgrade_info");

                            // 设置type
                            String type = appUpgradeNode.getAttributeValue("type");
                            infoNode.appendChild("type", type);

                            // 设置title
                            String title = appUpgradeNode.getAttributeValue("title");
                            infoNode.appendChild("title", title);

                            // 设置升级内容条目
                            XulDataNode itemNode = appUpgradeNode.getChildNode("item");
                            // Only the item node is null-checked; a missing data, app_upgrade or
                            // app_version node throws a NullPointerException, which the catch
                            // below turns into deliverError.
                            XulDataNode itemSubNode = itemNode == null ? null : itemNode.getFirstChild();
                            for (; itemSubNode != null; itemSubNode = itemSubNode.getNext()) {
                                String value = itemSubNode.getValue();
                                // Each child of item adds one "item" entry in order, so three
                                // entries produce three "item" children.
                                infoNode.appendChild("item", value);
                            }
                            // 拿url
                            XulDataNode appVersionNode = dataNode.getChildNode("app_version");
                            // The download url comes from the separate data.app_version node.
                            String url = appVersionNode.getAttributeValue("url");
                            infoNode.appendChild("url", url);
                            ctx.deliverResult(callback, clauseInfo.getClause(), infoNode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ctx.deliverError(callback, clauseInfo.getClause());
                        }
                        // Returns 0 after both a delivered result and a delivered error.
                        return 0;
                    }
                });
                // Returning true reports that the operation started; the outcome arrives later
                // through ctx.
                return true;
            }
        };
    }
}
