/*
 * Fetches the user's message tags over HTTP and turns the JSON reply into a flat result list of
 * item nodes. execQueryClause reads no conditions; the XulHttpDataOperation subclass supplies the
 * request in createHttpTask and converts the body in buildResult.
 */
package com.dalnorix.evs.provider;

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

public class UserTagsProvider extends DataProvider {
    public static final String TARGET_NAME = "com.dalnorix.evs.provider.UserTagsProvider";

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new UserTagsProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        return new XulHttpDataOperation(ctx, clauseInfo) {
            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                return XulHttpStack.newTask("q5_a_1");
            }

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode rootNode = XulDataNode.buildFromJson(data);
                    XulDataNode msgTagNode = rootNode.getChildNode("data", "msgTag");
                    XulDataNode resultNode = null;
                    // A missing or childless msgTag node leaves the result null rather than an
                    // empty list.
                    if (msgTagNode != null && msgTagNode.hasChild()) {
                        resultNode = XulDataNode.obtainDataNode("result");
                        for (XulDataNode node = msgTagNode.getFirstChild(); node != null; node = node.getNext()) {
                            // Each tag child becomes one item whose text is its value and whose
                            // name attribute is its key; a child with key a and value b yields an
                            // item named a holding b.
                            XulDataNode detailNode = resultNode.appendChild("item", node.getAttributeValue("value"));
                            detailNode.setAttribute("name", node.getAttributeValue("key"));
                        }
                    }
                    return resultNode;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }
}
