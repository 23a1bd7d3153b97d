// Stand-in for the UI engine's services (the data tree model), written from the app's callers.
package com.dalnorix.xul;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * A tree node: name, text value, attributes (name -> attribute node holding the value), ordered children
 * linked by next/prev, and a parent.
 * XML in: build(...) returns the document element; element -> node, attributes -> attributes, trimmed text
 * -> value (whitespace-only text is no value).
 * JSON in: buildFromJson(...) maps an object to a node (the root is named "root"), scalar members to
 * attributes (numbers as written, booleans as "true"/"false", null members left out), an object member to a
 * child named by its key, an array member to a child named by its key whose children are the elements, each
 * named "item" (a scalar element becomes an "item" whose value is the scalar).
 * toString() gives the subtree as XML. Bad input gives null; nothing throws a checked exception.
 */
public class XulDataNode implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private LinkedHashMap<String, XulDataNode> attributes;
    private transient XulDataNode parent;
    private transient XulDataNode firstChild;
    private transient XulDataNode lastChild;
    private transient XulDataNode next;
    private transient XulDataNode prev;
    private transient int childCount;

    private XulDataNode(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static XulDataNode obtainDataNode(String name) {
        return new XulDataNode(name, null);
    }

    public static XulDataNode obtainDataNode(String name, String value) {
        return new XulDataNode(name, value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public XulDataNode setValue(String v) {
        value = v;
        return this;
    }

    public String getAttributeValue(String name) {
        if (attributes == null) {
            return null;
        }
        XulDataNode attr = attributes.get(name);
        return attr == null ? null : attr.value;
    }

    public XulDataNode setAttribute(String name, String value) {
        if (attributes == null) {
            attributes = new LinkedHashMap<>();
        }
        attributes.put(name, new XulDataNode(name, value));
        return this;
    }

    public XulDataNode setAttribute(String name, int value) {
        return setAttribute(name, String.valueOf(value));
    }

    /** Attribute name -> attribute node (its value via getValue()); empty when there are none. */
    public Map<String, XulDataNode> getAttributes() {
        return attributes == null ? Collections.<String, XulDataNode>emptyMap() : attributes;
    }

    public XulDataNode appendChild(String name) {
        return appendChild(new XulDataNode(name, null));
    }

    public XulDataNode appendChild(String name, String value) {
        return appendChild(new XulDataNode(name, value));
    }

    public XulDataNode appendChild(XulDataNode node) {
        if (node.parent != null) {
            node.parent.removeChild(node);
        }
        node.parent = this;
        node.prev = lastChild;
        node.next = null;
        if (lastChild == null) {
            firstChild = node;
        } else {
            lastChild.next = node;
        }
        lastChild = node;
        childCount++;
        return node;
    }

    public XulDataNode prependChild(XulDataNode node) {
        if (node.parent != null) {
            node.parent.removeChild(node);
        }
        node.parent = this;
        node.prev = null;
        node.next = firstChild;
        if (firstChild == null) {
            lastChild = node;
        } else {
            firstChild.prev = node;
        }
        firstChild = node;
        childCount++;
        return node;
    }

    public XulDataNode removeChild(XulDataNode node) {
        if (node == null || node.parent != this) {
            return null;
        }
        if (node.prev == null) {
            firstChild = node.next;
        } else {
            node.prev.next = node.next;
        }
        if (node.next == null) {
            lastChild = node.prev;
        } else {
            node.next.prev = node.prev;
        }
        node.parent = node.next = node.prev = null;
        childCount--;
        return node;
    }

    public XulDataNode getChildNode(String name) {
        for (XulDataNode c = firstChild; c != null; c = c.next) {
            if (name == null ? c.name == null : name.equals(c.name)) {
                return c;
            }
        }
        return null;
    }

    public XulDataNode getChildNode(String... path) {
        XulDataNode node = this;
        for (String n : path) {
            node = node.getChildNode(n);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    public String getChildNodeValue(String name) {
        XulDataNode c = getChildNode(name);
        return c == null ? null : c.value;
    }

    public String getChildNodeValue(String name, String def) {
        String v = getChildNodeValue(name);
        return v == null ? def : v;
    }

    public String getChildNodeValueEx(String... path) {
        XulDataNode c = getChildNode(path);
        return c == null ? null : c.value;
    }

    public XulDataNode getFirstChild() {
        return firstChild;
    }

    public XulDataNode getLastChild() {
        return lastChild;
    }

    public XulDataNode getNext() {
        return next;
    }

    public XulDataNode getPrev() {
        return prev;
    }

    public XulDataNode getParent() {
        return parent;
    }

    public boolean hasChild() {
        return firstChild != null;
    }

    public int size() {
        return childCount;
    }

    public XulDataNode makeClone() {
        XulDataNode copy = new XulDataNode(name, value);
        if (attributes != null) {
            for (XulDataNode a : attributes.values()) {
                copy.setAttribute(a.name, a.value);
            }
        }
        for (XulDataNode c = firstChild; c != null; c = c.next) {
            copy.appendChild(c.makeClone());
        }
        return copy;
    }

    // ---- XML in ----

    public static XulDataNode build(InputStream xml) {
        if (xml == null) {
            return null;
        }
        try {
            final XulDataNode[] root = new XulDataNode[1];
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.newSAXParser().parse(xml, new DefaultHandler() {
                XulDataNode cur;
                StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs) {
                    flushText();
                    XulDataNode node = new XulDataNode(qName, null);
                    for (int i = 0; i < attrs.getLength(); i++) {
                        node.setAttribute(attrs.getQName(i), attrs.getValue(i));
                    }
                    if (cur == null) {
                        root[0] = node;
                    } else {
                        cur.appendChild(node);
                    }
                    cur = node;
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    flushText();
                    cur = cur.parent;
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                private void flushText() {
                    String t = text.toString().trim();
                    text.setLength(0);
                    if (cur != null && !t.isEmpty()) {
                        cur.value = cur.value == null ? t : cur.value + t;
                    }
                }
            });
            return root[0];
        } catch (Exception e) {
            return null;
        }
    }

    // ---- JSON in ----

    public static XulDataNode buildFromJson(InputStream json) {
        if (json == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = json.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return buildFromJson(bos.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    public static XulDataNode buildFromJson(byte[] json) {
        if (json == null) {
            return null;
        }
        return buildFromJson(new String(json, StandardCharsets.UTF_8));
    }

    public static XulDataNode buildFromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonReader r = new JsonReader(json);
            r.skipWs();
            XulDataNode root = new XulDataNode("root", null);
            char c = r.peek();
            if (c == '{') {
                r.readObject(root);
            } else if (c == '[') {
                r.readArray(root);
            } else {
                return null;
            }
            r.skipWs();
            if (r.pos != r.s.length()) {
                return null;
            }
            return root;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final class JsonReader {
        final String s;
        int pos;

        JsonReader(String s) {
            this.s = s.startsWith("\uFEFF") ? s.substring(1) : s;
        }

        void skipWs() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        char peek() {
            skipWs();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return s.charAt(pos);
        }

        void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
            pos++;
        }

        void readObject(XulDataNode node) {
            expect('{');
            if (peek() == '}') {
                pos++;
                return;
            }
            while (true) {
                String key = readString();
                expect(':');
                char c = peek();
                if (c == '{') {
                    readObject(node.appendChild(key));
                } else if (c == '[') {
                    readArray(node.appendChild(key));
                } else {
                    String v = readScalar();
                    if (v != null) {
                        node.setAttribute(key, v);
                    }
                }
                c = peek();
                pos++;
                if (c == '}') {
                    return;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("bad object at " + pos);
                }
            }
        }

        void readArray(XulDataNode node) {
            expect('[');
            if (peek() == ']') {
                pos++;
                return;
            }
            while (true) {
                char c = peek();
                if (c == '{') {
                    readObject(node.appendChild("item"));
                } else if (c == '[') {
                    readArray(node.appendChild("item"));
                } else {
                    node.appendChild("item", readScalar());
                }
                c = peek();
                pos++;
                if (c == ']') {
                    return;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("bad array at " + pos);
                }
            }
        }

        /** A string, number, true/false as text; null for the JSON null. */
        String readScalar() {
            char c = peek();
            if (c == '"') {
                return readString();
            }
            int start = pos;
            while (pos < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos)) < 0) {
                pos++;
            }
            String word = s.substring(start, pos);
            if ("null".equals(word)) {
                return null;
            }
            if ("true".equals(word) || "false".equals(word)) {
                return word;
            }
            if (word.isEmpty() || !word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                throw new IllegalArgumentException("bad value at " + start);
            }
            return word;
        }

        String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }
    }

    // ---- XML out ----

    public static void dumpXulDataNode(XulDataNode node, XmlSerializer out) {
        try {
            out.startTag(null, node.name);
            if (node.attributes != null) {
                for (XulDataNode a : node.attributes.values()) {
                    if (a.value != null) {
                        out.attribute(null, a.name, a.value);
                    }
                }
            }
            if (node.value != null) {
                out.text(node.value);
            }
            for (XulDataNode c = node.firstChild; c != null; c = c.next) {
                dumpXulDataNode(c, out);
            }
            out.endTag(null, node.name);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendXml(sb);
        return sb.toString();
    }

    private void appendXml(StringBuilder sb) {
        sb.append('<').append(name);
        if (attributes != null) {
            for (XulDataNode a : attributes.values()) {
                if (a.value != null) {
                    sb.append(' ').append(a.name).append("=\"");
                    escape(sb, a.value);
                    sb.append('"');
                }
            }
        }
        if (value == null && firstChild == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (value != null) {
            escape(sb, value);
        }
        for (XulDataNode c = firstChild; c != null; c = c.next) {
            c.appendXml(sb);
        }
        sb.append("</").append(name).append('>');
    }

    private static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
    }

    // ---- Parcelable ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
        int n = attributes == null ? 0 : attributes.size();
        dest.writeInt(n);
        if (n > 0) {
            for (XulDataNode a : attributes.values()) {
                dest.writeString(a.name);
                dest.writeString(a.value);
            }
        }
        dest.writeInt(childCount);
        for (XulDataNode c = firstChild; c != null; c = c.next) {
            c.writeToParcel(dest, flags);
        }
    }

    private static XulDataNode readFromParcel(Parcel in) {
        XulDataNode node = new XulDataNode(in.readString(), in.readString());
        for (int i = in.readInt(); i > 0; i--) {
            node.setAttribute(in.readString(), in.readString());
        }
        for (int i = in.readInt(); i > 0; i--) {
            node.appendChild(readFromParcel(in));
        }
        return node;
    }

    public static final Creator<XulDataNode> CREATOR = new Creator<XulDataNode>() {
        @Override
        public XulDataNode createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public XulDataNode[] newArray(int size) {
            return new XulDataNode[size];
        }
    };

    // ---- Serializable: children are written as a list, so sibling chains do not deepen the stack ----

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(childCount);
        for (XulDataNode c = firstChild; c != null; c = c.next) {
            out.writeObject(c);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (int i = in.readInt(); i > 0; i--) {
            appendChild((XulDataNode) in.readObject());
        }
    }
}
