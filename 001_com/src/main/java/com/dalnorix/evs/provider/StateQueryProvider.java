/*
 * Answers a data query that carries a status_id condition by fetching that state over HTTP and
 * reducing the JSON reply to a single status node. execQueryClause reads the condition and passes
 * it to an XulHttpDataOperation subclass. Its createHttpTask adds the condition as the evs_state
 * query parameter, and its buildResult parses the reply and normalizes the state text through
 * parseStatus.
 */
package com.dalnorix.evs.provider;

import android.text.TextUtils;

import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.utils.XulHttpDataOperation;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;

import java.io.InputStream;

public class StateQueryProvider extends DataProvider{
    public static final String TARGET_NAME = "com.dalnorix.evs.provider.StateQueryProvider";

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new StateQueryProvider());
    }

    public static final String STATUS_ID = "status_id";

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        final String stateId = clauseInfo.getConditionValue(STATUS_ID);
        // An empty or missing status_id creates no operation, and the caller gets null instead.
        if (TextUtils.isEmpty(stateId)) {
            return null;
        }
        return new XulHttpDataOperation(ctx, clauseInfo) {
            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                return XulHttpStack.newTask("q201_a_1")
                        .addQuery("evs_state", stateId);
            }

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                XulDataNode rootNode = XulDataNode.buildFromJson(data);
                XulDataNode statusNode = null;
                // The reply counts only when its root code attribute is "0"; any other code, or a
                // null parse result, leaves the result null instead of giving a status.
                if (rootNode != null && "0".equals(rootNode.getAttributeValue("code"))) {
                    // The state text is looked up with the path data, state_result; if that node
                    // is absent the result stays null.
                    XulDataNode dataNode = rootNode.getChildNode("data", "state_result");
                    if (dataNode != null) {
                        String status = dataNode.getAttributeValue("state");
                        statusNode = XulDataNode.obtainDataNode("status", parseStatus(status));
                    }
                }
                return statusNode;
            }

            // Passes the five known states through unchanged and maps null or anything else to
            // "ready"; for example "pending" becomes "ready", while "timeout" stays "timeout".
            private String parseStatus(String status) {
                if (status == null) {
                    return "ready";
                }
                switch (status) {
                case "ready":
                    return "ready";
                case "scanned":
                    return "scanned";
                case "failed":
                    return "failed";
                case "success":
                    return "success";
                case "timeout":
                    return "timeout";
                default://默认值
                    return "ready";
                }
            }
        };
    }
}
