/*
 * Serves two kinds of query clause with asynchronous HTTP requests and parses each response into a
 * XulDataNode. execQueryClause picks a branch from the DK_ACTION_TYPE condition. A match on
 * "@load_plugin_config" fetches one config by its configId, and anything else fetches the plugin
 * list. Each returned operation starts its request in exec and returns at once. Its response
 * handler later checks the response state, parses the body and delivers a result or an error
 * through the context to the caller's callback. The provider keeps no state between queries.
 */
package com.dalnorix.evs.provider;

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

public class PluginProvider extends DataProvider {
    /**
     * Key passed to registerDataProvider; clauses that name this target are answered by this
     * class.
     */
    public static final String TARGET_NAME = "com.dalnorix.plugins.demo.plugin.manager.PluginProvider";

    public static final String DK_TYPE = "DK_ACTION_TYPE";
    public static final String DKV_CONFIG_LOAD = "@load_plugin_config";

    /**
     * Registers one new instance under TARGET_NAME, so it must run before any clause addresses
     * that name.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new PluginProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // A clause with no DK_ACTION_TYPE condition, or one holding any other value, falls through
        // to the plugin list.
        XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
        if (condition != null && condition.test(DKV_CONFIG_LOAD)) {
            return loadPluginConfig(ctx, clauseInfo);
        }
        return getPluginList(ctx, clauseInfo);
    }

    private XulDataOperation loadPluginConfig(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // configId is read when the operation executes, not when it is built, and is sent
                // as the evs_manifest_id query parameter.
                String configId = clauseInfo.getConditionValue("configId");
                XulHttpStack.newTask("q2_a_2").addQuery("evs_manifest_id", configId).get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // Uses the checkResponseState overload that takes the whole response,
                        // while the list branch passes code and data separately.
                        if (!checkResponseState(response, clauseInfo.getClause())) {
                            ctx.deliverError(callback, clauseInfo.getClause());
                        } else {
                            try {
                                // Config bodies go through XulDataNode.build, while the plugin
                                // list uses buildFromJson, so the two responses are parsed
                                // differently.
                                XulDataNode build = XulDataNode.build(response.data);
                                ctx.deliverResult(callback, clauseInfo.getClause(), build);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A parse failure is recorded as code -1 with "parse error" on the
                                // clause, so the delivered error carries a reason.
                                clauseInfo.getClause().setError(-1, "parse error");
                                ctx.deliverError(callback, clauseInfo.getClause());
                            }
                        }
                        return 0;
                    }
                });
                // Returns before the request completes; the result or error reaches the callback
                // later from onResult.
                return true;
            }
        };
    }

    private XulDataOperation getPluginList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                XulHttpStack.XulHttpTask xulHttpTask = XulHttpStack.newTask("q2_a_1");
                xulHttpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        final XulDataService.Clause clause = clauseInfo.getClause();
                        if (!checkResponseState(response.code, response.data, clause)) {
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                XulDataNode dataNode = XulDataNode.buildFromJson(response.data);
                                ctx.deliverResult(callback, clause, dataNode);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The list branch marks parse failures with the shared
                                // PARSE_DATA_EXCEPTION status instead of a raw code.
                                clause.setError(DataProvider.FetchDataStatus.PARSE_DATA_EXCEPTION);
                                ctx.deliverError(callback, clause);
                            }
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
    }
}
