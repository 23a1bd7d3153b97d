/*
 * Flattens config entries of every page into one new configs node, adding one child per entry
 * named by its name attribute with its text as value.
 */
package com.dalnorix.evs.utils;

import com.dalnorix.xul.XulDataNode;

public class PluginPageConfigParse {
    public static XulDataNode parseConfigs(XulDataNode configsData){
        if (configsData == null){
            return null;
        }
        XulDataNode pageNode = configsData.getChildNode("page");
        XulDataNode results = XulDataNode.obtainDataNode("configs");
        // Walks the first page child and every sibling after it; a repeated name is appended
        // again, not replaced, and null input gives null.
        while (pageNode != null){
            XulDataNode item = pageNode.getChildNode("configs", "config");
            while (item != null){
                // 参数name属性为配置名称
                String name = item.getAttributeValue("name");
                // 参数返回值为配置名称对应value
                String value = item.getValue();
                results.appendChild(name, value);
                item = item.getNext();
            }
            pageNode = pageNode.getNext();
        }
        return results;
    }
}
