/*
 * Routes clicks on bound views to UI actions and sends prefetch requests. handleUiAction adds an
 * action filter to a behavior. For a click whose args are "doUiAction", the filter reads the
 * action node from the view's first binding data node and passes it to invokeUiAction. The
 * prefetch methods send requests through the task "q300_a_1", keyed by the parsed data id, with
 * handlers that ignore the response.
 */
package com.dalnorix.evs;

import com.dalnorix.evs.utils.DataModelUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.List;

public class UiActionHandler {
    private static final String TAG = UiActionHandler.class.getSimpleName();

    public static void handleUiAction(final XulUiBehavior uiBehavior) {
        uiBehavior.xulAddActionFilter(new XulUiBehavior.XulActionFilter() {
            @Override
            public boolean accept(XulView view, String action, String item, String args, Object extra) {
                // Returning true consumes the click. Any exception here, such as empty binding
                // data or a missing action node, is logged, and false is returned so the click is
                // not consumed.
                if ("click".equals(action) && "doUiAction".equals(args)) {
                    try {
                        List<XulDataNode> bindingData = view.getBindingData();
                        XulDataNode dataNode = bindingData.get(0);
                        XulDataNode actionNode = dataNode.getChildNode("action");

                        invokeUiAction(uiBehavior, actionNode);
                        return true;
                    } catch (Exception e) {
                        XulLog.e(TAG, e);
                    }
                }
                return false;
            }
        });
    }

    private static void invokeUiAction(XulUiBehavior uiBehavior, XulDataNode actionNode) {
        // Expects an "act" child under the action node; if it is missing, the call throws, and the
        // filter in handleUiAction catches and logs the exception.
        XulDataNode actNode = actionNode.getChildNode("act");
        String uiAction = actNode.getValue();
        XulDataNode extInfoNode = actionNode.getChildNode("ext_info");

        XulLog.i(TAG, "invoke UiAction:%s", uiAction);
        // TODO: 处理UiAction
    }

    /**
     * Sends two requests for the same id: the media detail and the first page of 72 sub-media
     * items. The id is parsed separately for each request, and only its fId is sent. Both handlers
     * return 0 without reading the response.
     */
    public static void prefetchMediaForDetail(String dataId) {
        // 媒资详情
        XulHttpStack.newTask("q300_a_1")
                .addQuery("evs_data_id", DataModelUtils.parseDataId(dataId).fId)
                .addQuery("evs_data_type", "media")
                .get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest xulRequest, XulHttpResponse response) {
                        return 0;
                    }
                });

        // 分集视频列表
        XulHttpStack.newTask("q300_a_1")
                .addQuery("evs_data_id", DataModelUtils.parseDataId(dataId).fId)
                .addQuery("evs_data_type", "sub_media")
                .addQuery("evs_current_page", 1)
                .addQuery("evs_page_size", 72)
                .get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest xulRequest, XulHttpResponse response) {
                        return 0;
                    }
                });
    }

    /**
     * Requests the category data for the id; this handler returns 1, where the detail handlers
     * return 0.
     */
    public static void prefetchMediaForCategory(String dataId) {
        // 二级栏目列表
        XulHttpStack.newTask("q300_a_1")
                .addQuery("evs_data_id", DataModelUtils.parseDataId(dataId).fId)
                .addQuery("evs_data_type", "category")
                .get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest xulRequest, XulHttpResponse response) {
                        return 1;
                    }
                });
    }
}
