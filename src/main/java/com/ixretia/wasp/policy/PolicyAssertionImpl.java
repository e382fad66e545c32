package com.ixretia.wasp.policy;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.ixretia.wasp.policy.PolicyAssertion;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One policy assertion: the name of its element and its content (attributes and children, in
 * a canonical text form). Two assertions are equal when name and content are; the preference
 * (<code>wsp:Preference</code>) only orders them.
 */
public class PolicyAssertionImpl implements PolicyAssertion {
    private final QName name;

    private final String content;

    private final int preference;

    /** An assertion without content, e.g. to look one up in an EffectivePolicy. */
    public PolicyAssertionImpl(QName name) {
        this(name, "", 0);
    }

    public PolicyAssertionImpl(QName name, String content, int preference) {
        this.name = name;
        this.content = content;
        this.preference = preference;
    }

    /** The assertion written by <code>element</code>. */
    public PolicyAssertionImpl(Element element) {
        this(new QName(ns(element), PolicyManagerImpl.localName(element)), content(element),
                PolicyManagerImpl.preference(element));
    }

    public int getPreference() {
        return preference;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PolicyAssertionImpl)) {
            return false;
        }
        PolicyAssertionImpl other = (PolicyAssertionImpl) obj;
        return name.equals(other.name) && content.equals(other.content);
    }

    public int hashCode() {
        return name.hashCode() * 31 + content.hashCode();
    }

    public String toString() {
        return name + content + (preference != 0 ? " preference " + preference : "");
    }

    private static String ns(Node node) {
        return node.getNamespaceURI() == null ? "" : node.getNamespaceURI();
    }

    /** Attributes (sorted; no xmlns and no wsp: ones), '>', children (text trimmed); "" if none. */
    private static String content(Element element) {
        StringBuffer sb = new StringBuffer();
        Map attributes = new TreeMap();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node a = map.item(i);
            String ans = ns(a);
            if (!a.getNodeName().startsWith("xmlns") && !PolicyManagerImpl.WSP_NS.equals(ans)) {
                attributes.put("{" + ans + "}" + PolicyManagerImpl.localName(a), a.getNodeValue());
            }
        }
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
        }
        int attributesEnd = sb.length();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                sb.append("<{").append(ns(n)).append('}').append(PolicyManagerImpl.localName(n));
                sb.append(content((Element) n)).append("</>");
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue().trim());
            }
        }
        return sb.length() == 0 ? "" : sb.insert(attributesEnd, '>').toString();
    }
}
