/*
 * Reads the plugin_protocol.xml entry from a plugin archive through ZipXmlReader and turns it into
 * plugin metadata or a list of page ids. Each method opens and parses the archive separately, so
 * calling both reads the file twice.
 */
package com.dalnorix.plugins.app.utils;

import com.dalnorix.plugins.app.bean.PluginInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PluginInfoParser {
	public static final String PLUGIN_PROTOCOL_XML = "plugin_protocol.xml";

	/**
	 * Returns null whenever ZipXmlReader yields no node; otherwise it copies the root's name, id
	 * and version attributes.
	 */
	public static PluginInfo parse(File pluginFile) {
		XulDataNode node = ZipXmlReader.readXml(pluginFile, PLUGIN_PROTOCOL_XML);
		PluginInfo pi = null;
		if (node != null) {
			String name = node.getAttributeValue("name");
			String version = node.getAttributeValue("version");
			String id = node.getAttributeValue("id");
			pi = new PluginInfo();
			pi.setId(id);
			pi.setName(name);
			pi.setVersion(XulUtils.tryParseInt(version));
		}
		return pi;
	}

	/**
	 * Collects the id of each direct child named page, in document order. Nested pages are not
	 * visited, and an unreadable archive gives an empty list.
	 */
	public static List<String> parsePluginPage(File pluginFile) {
		List<String> list = new ArrayList<String>();
		XulDataNode node = ZipXmlReader.readXml(pluginFile, PLUGIN_PROTOCOL_XML);
		if (node != null) {
			XulDataNode p = node.getFirstChild();
			while (p != null) {
				String name = p.getName();
				if ("page".equals(name)) {
					String pageId = p.getAttributeValue("id");
					list.add(pageId);
				}
				p = p.getNext();
			}
		}
		return list;
	}

}
