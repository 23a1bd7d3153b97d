/*
 * Converts a portal config tree into per-view data nodes and delivers them to a listener.
 * parseConfig finds the "page" node whose id matches, then walks that page's children in order. A
 * "view" child is rebuilt into a "result" list of items, each carrying images, name, desc, logo,
 * an id and a cloned action. A "widget-view" child passes its "layout" child on unchanged.
 * onCompleted fires after both a successful parse and the missing-page error, but no callback
 * fires when the arguments are empty or null.
 */
package com.dalnorix.plugin.base.utils;

import android.text.TextUtils;

import com.dalnorix.evs.base.Preconditions;
import com.dalnorix.evs.entity.DataId;
import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.xul.XulDataNode;

public class ComPortalParser {

    private ComPortalParser() {
    }

    /**
     * 解析移动版配置
     *
     * @param pageId   当前页面id
     * @param config   配置文件转换后的dataNode
     * @param listener 解析回调
     */
    public static void parseConfig(String pageId, XulDataNode config, PortalParseListener listener) {
        if (TextUtils.isEmpty(pageId) || config == null || listener == null) {
            return;
        }
        XulDataNode data = getPageConfigData(pageId, config);
        if (data == null) {
            // Error is reported before completion, so listeners can treat onCompleted as the final
            // callback in every path that reaches the config.
            listener.onError(PortalParseListener.ERR_NO_CONFIG);
            listener.onCompleted();
            return;
        }
        parseData(listener, data);
        listener.onCompleted();
    }

    //解析数据
    private static void parseData(PortalParseListener listener, XulDataNode pageData) {
        XulDataNode firstChild = pageData.getFirstChild();
        while (firstChild != null) {
            String tagName = firstChild.getName();
            // The id attribute becomes the listener's targetId and is null when absent.
            String targetIdExpression = firstChild.getAttributeValue("id");
            // Children with any other tag name are skipped silently.
            if ("view".equals(tagName)) {
                //普通view
                XulDataNode dataNode = buildData(firstChild);
                listener.onParsed(targetIdExpression, dataNode);
            } else if ("widget-view".equals(tagName)) {
                //可解析view
                XulDataNode firstChildNode = firstChild.getChildNode("layout");
                // The layout child is handed over as-is, without cloning, and is null if missing.
                listener.onParsed(targetIdExpression, firstChildNode);
            }

            firstChild = firstChild.getNext();
        }
    }

    /**
     * 生成页面推荐数据的dataNode
     *
     * @param dataNode 页面数据
     */
    private static XulDataNode buildData(XulDataNode dataNode) {
        XulDataNode recom = dataNode.makeClone();
        XulDataNode data = XulDataNode.obtainDataNode("result");
        XulDataNode itemNode = recom.getFirstChild();
        while (itemNode != null) {
            // An item is appended for every config child, even those with no action, so result
            // positions match the config order.
            XulDataNode resultItem = data.appendChild("item");

            appendImagesNode(itemNode, resultItem);

            XulDataNode childNode = itemNode.getChildNode("action");
            // The action is appended as a clone, so the config's own node is never inserted into
            // the result tree.
            childNode = childNode == null ? null : childNode.makeClone();
            if (childNode != null) {
                String assetId = childNode.getAttributeValue("data");
                String asseType = childNode.getAttributeValue("type");
                // The id is built from the action's data and type attributes; BasePortalBehavior
                // later passes it as the plugin intent extra.
                resultItem.appendChild("id", new DataId(assetId, asseType).build());
                resultItem.appendChild(childNode);
            }

            itemNode = itemNode.getNext();
        }
        return data;
    }

    //生成名称描述和图片数据
    private static void appendImagesNode(XulDataNode itemNode, XulDataNode resultItem) {
        XulDataNode images = buildImagesFromConfig(itemNode);
        if (images != null) {
            resultItem.appendChild(images);
        }
        String title = getConfigValueByName(itemNode, "title");
        if (TextUtils.isEmpty(title)) {
            // When no "title" config is set, falls back to the text at ui-data/name.
            title = itemNode.getChildNodeValueEx(new String[]{"ui-data", "name"});
        }
        resultItem.appendChild("name", StringUtils.formatNullString(title));
        resultItem.appendChild("desc", StringUtils.formatNullString(getConfigValueByName(itemNode, "desc")));
        resultItem.appendChild("logo", StringUtils.formatNullString(getConfigValueByName(itemNode, "logo")));
    }

    //获取图片节点
    private static XulDataNode buildImagesFromConfig(XulDataNode itemNode) {
        String normalUrl = getConfigValueByName(itemNode, "image-normal");
        String focusedUrl = getConfigValueByName(itemNode, "image-focus");
        return buildImageNode(normalUrl, focusedUrl);
    }

    //通过名称获取配置值
    private static String getConfigValueByName(XulDataNode itemNode, String targetName) {
        // Precondition: every item must have a "configs" child, otherwise getFirstChild is called
        // on null. The first entry with a matching name wins; no match returns "".
        XulDataNode configs = itemNode.getChildNode("configs");
        XulDataNode firstChild = configs.getFirstChild();
        while (firstChild != null) {
            String name = firstChild.getAttributeValue("name");
            if (targetName.equals(name)) {
                return firstChild.getValue();
            }
            firstChild = firstChild.getNext();
        }
        return "";
    }

    //创建图片节点
    private static XulDataNode buildImageNode(String normalUrl, String focusUrl) {
        // Always builds a normal image followed by a focused one, even for empty URLs, so callers
        // never receive null.
        XulDataNode node = XulDataNode.obtainDataNode("images");
        XulDataNode nodeNormal = node.appendChild("image", normalUrl);
        nodeNormal.setAttribute("type", "normal");
        XulDataNode nodeFocused = node.appendChild("image", focusUrl);
        nodeFocused.setAttribute("type", "focused");
        return node;
    }

    //获取当前页面的配置信息
    private static XulDataNode getPageConfigData(String pageId, XulDataNode config) {
        Preconditions.checkNotNull(config);
        XulDataNode pageNode = config.getChildNode("page");
        XulDataNode pageConfig = null;
        // Scans from the first "page" child through its following siblings; the first one whose id
        // matches wins.
        while (pageNode != null) {
            String id = pageNode.getAttributeValue("id");
            if (pageId.equals(id)) {
                pageConfig = pageNode;
                break;
            }

            pageNode = pageNode.getNext();
        }

        return pageConfig;
    }

    public interface PortalParseListener {
        /**
         * The only error code raised by this parser, for a missing page entry.
         */
        int ERR_NO_CONFIG = 1001;

        /**
         * 获取到targetId 与 XulDataNode
         *
         * @param targetId 解析到的id
         * @param data     解析到的data
         */
        void onParsed(final String targetId, final XulDataNode data);

        /**
         * 解析发生错误
         *
         * @param code 错误码
         */
        void onError(int code);

        /**
         * 解析完成
         */
        void onCompleted();
    }
}
