package com.garnetor.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Child-element and attribute lookup on DOM elements (mapping files).
 */
public class ElementHelper {
    /**
     * @param namespaceOrNull the namespace of the child; null matches any
     * @return the first child element with that local name, or null
     */
    public static Element getChildElementByTagName(Element parent, String namespaceOrNull, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (matches(n, namespaceOrNull, localName)) {
                return (Element) n;
            }
        }
        return null;
    }

    /** @return the matching child elements in document order; empty if none */
    public static Element[] getChildrenElementsByTagName(Element parent, String namespaceOrNull, String localName) {
        List result = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (matches(n, namespaceOrNull, localName)) {
                result.add(n);
            }
        }
        return (Element[]) result.toArray(new Element[result.size()]);
    }

    /** @return the attribute's value, or null if the attribute is absent or element is null */
    public static String getAttribute(Element element, String name) {
        if (element == null) {
            return null;
        }
        Attr attr = element.getAttributeNode(name);
        return attr == null ? null : attr.getValue();
    }

    private static boolean matches(Node n, String namespace, String localName) {
        if (n.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        String name = n.getLocalName();
        if (name == null) { // a DOM built without namespaces
            name = n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
        }
        return localName.equals(name) && (namespace == null || namespace.equals(n.getNamespaceURI()));
    }
}
