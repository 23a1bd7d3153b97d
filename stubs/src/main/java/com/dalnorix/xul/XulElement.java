// Stand-in for the UI engine (one parsed element of a layout file), written from the app's callers.
package com.dalnorix.xul;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;

final class XulElement {
	final String tag;
	final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
	final ArrayList<XulElement> children = new ArrayList<XulElement>();
	String text = "";

	private XulElement(String tag) {
		this.tag = tag;
	}

	String attr(String name) {
		return attrs.get(name);
	}

	static XulElement fromDom(Element e) {
		XulElement x = new XulElement(e.getTagName());
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Node a = map.item(i);
			x.attrs.put(a.getNodeName(), a.getNodeValue());
		}
		StringBuilder sb = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				x.children.add(fromDom((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		x.text = sb.toString().trim();
		return x;
	}

	/**
	 * The element as data: name, attributes, text value (leaves only) and child elements.
	 */
	XulDataNode toDataNode() {
		XulDataNode node = XulDataNode.obtainDataNode(tag);
		fill(node);
		return node;
	}

	private void fill(XulDataNode node) {
		for (String k : attrs.keySet()) {
			node.setAttribute(k, attrs.get(k));
		}
		if (children.isEmpty() && text.length() > 0) {
			node.setValue(text);
		}
		for (XulElement c : children) {
			c.fill(node.appendChild(c.tag));
		}
	}
}
