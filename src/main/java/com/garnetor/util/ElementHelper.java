package com.garnetor.util;

import org.w3c.dom.Element;

/**
 * Child-element and attribute lookup on DOM elements (mapping files).
 */
public class ElementHelper {
    public static Element getChildElementByTagName(Element parent, String namespaceOrNull, String localName) {
        throw new UnsupportedOperationException();
    }

    public static Element[] getChildrenElementsByTagName(Element parent, String namespaceOrNull, String localName) {
        throw new UnsupportedOperationException();
    }

    public static String getAttribute(Element element, String name) {
        throw new UnsupportedOperationException();
    }
}
