/*
 * Loads the start-up configuration once and shares its outcome among all queries through a single
 * StrongStickyDataCallback. The callback is created lazily in execQueryClause and kept for the
 * life of the provider. In state 0, exec registers the caller and calls prepareStartUp, which runs
 * the boot request under a XulHttpTaskBarrier. When the barrier succeeds, it loads the page config
 * named by the clause's @key_config and delivers it to the sticky callback. When it fails, it
 * delivers an error instead. In any other state, the stored data is cleared first, refreshed for
 * this clause in state 1, and then the caller is added.
 */
package com.dalnorix.evs.provider;

import android.text.TextUtils;

import com.dalnorix.evs.ottapi.OttApi;
import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.evs.utils.StrongStickyDataCallback;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

public class StartUpProvider extends DataProvider {
    public static final String NAME = "com.dalnorix.evs.provider.StartUpProvider";
    public static final String DK_CONFIG = "@key_config";

    private StrongStickyDataCallback _stickyDataCallback;

    public static void register() {
        XulDataService.registerDataProvider(NAME, 1, new StartUpProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // Created on the first query only and reused afterwards, so every clause shares the same
        // callbacks and stored data.
        if (_stickyDataCallback == null) {
            _stickyDataCallback = new StrongStickyDataCallback();
        }

        XulDataOperation startUpDataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // The caller is registered before the boot starts, so it is already attached when
                // the barrier delivers to the sticky callback.
                if (_stickyDataCallback.checkState(0)) {
                    _stickyDataCallback.addCallback(ctx, clauseInfo.getClause(), callback);
                    prepareStartUp(ctx, clauseInfo);
                } else {
                    _stickyDataCallback.replaceData(null);

                    if (_stickyDataCallback.checkState(1)) {
                        // Reloads the config for this clause's own @key_config, so a later query
                        // with a different key gets its own node rather than the earlier one.
                        XulDataNode dataNode = preparePluginConfig(clauseInfo);
                        _stickyDataCallback.replaceData(dataNode);
                        _stickyDataCallback.addCallback(ctx, clauseInfo.getClause(), callback);
                    } else {
                        _stickyDataCallback.addCallback(ctx, clauseInfo.getClause(), callback);
                    }
                }
                return true;
            }
        };
        return startUpDataOperation;
    }

    private XulDataNode preparePluginConfig(XulClauseInfo clauseInfo) {
        // A missing or empty key gives null through loadPageConfigById.
        String configId = clauseInfo.getConditionValue(DK_CONFIG);
        XulDataNode dataNode = loadPageConfigById(configId);
        return dataNode;
    }

    private void prepareStartUp(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulHttpTaskBarrier startUpBarrier = new XulHttpTaskBarrier();
        // The outcome runnables are attached before startBoot issues the request, so they are in
        // place when the wrapped handler finishes.
        startUpBarrier.onOk(new Runnable() {
            @Override
            public void run() {
                XulDataNode dataNode = preparePluginConfig(clauseInfo);
                // Delivered to the shared sticky callback rather than to one caller's callback.
                ctx.deliverResult(_stickyDataCallback, clauseInfo.getClause(), dataNode);
            }
        });
        startUpBarrier.onError(new Runnable() {
            @Override
            public void run() {
                ctx.deliverError(_stickyDataCallback, clauseInfo.getClause());
            }
        });
        startBoot(startUpBarrier, clauseInfo);
    }

    private void startBoot(final XulHttpTaskBarrier startUpBarrier, final XulClauseInfo clauseInfo) {
        XulHttpStack.newTask("n1_a_1").get(startUpBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                XulDataService.Clause clause = clauseInfo.getClause();
                // The body is inspected only when checkResponseState passes.
                if (checkResponseState(response, clause)) {
                    try {
                        XulDataNode responseDataNode = XulDataNode.buildFromJson(response.data);
                        String code = responseDataNode.getAttributeValue("code");
                        // For example, a body whose code attribute is "1501100001" sets clause
                        // error -1000 with an empty message and overwrites response.code with -1.
                        // Any code other than "0" or that value changes nothing.
                        if ("0".equals(code)) {
                            OttApi.syncN1A1Data(responseDataNode);
                        } else if ("1501100001".equals(code)) {
                            clause.setError(-1000, "");
                            response.code = -1;
                        }
                    } catch (Exception e) {
                        // A parse failure sets the clause status but leaves response.code
                        // untouched.
                        clause.setError(FetchDataStatus.PARSE_DATA_EXCEPTION);
                    }
                }
                return 0;
            }
        }));
    }

    public static XulDataNode loadPageConfigById(String pageConfigId) {
        // A null or empty id returns null without consulting EnvironmentsLoader. Any other id has
        // its environment cast to XulDataNode, which throws ClassCastException if the stored value
        // is another type.
        return TextUtils.isEmpty(pageConfigId) ? null : (XulDataNode) EnvironmentsLoader.getEnvironment(pageConfigId);
    }
}
