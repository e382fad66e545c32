package com.ixretia.wasp.webservice;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Copies user attributes of a config entry into the instance/endpoint attribute map. User
 * attributes are the <code>&lt;attribute name=".." value=".." [type=".."]/&gt;</code> children
 * of the entry; <code>type</code> names a class (loaded with the given loader) whose
 * <code>String</code> constructor makes the value (default: the String itself).
 */
public class AttributesHelper {
    public static void parseAttributes(Configurable config, ClassLoader loader, Map attributes) throws Exception {
        Element entry = config.getElement();
        if (entry == null) {
            return;
        }
        for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"attribute".equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                continue;
            }
            Element a = (Element) n;
            Object value = a.getAttribute("value");
            String type = a.getAttribute("type");
            if (type.length() > 0) {
                Class c = Class.forName(type, true, loader);
                value = c.getConstructor(new Class[] {String.class}).newInstance(new Object[] {value});
            }
            attributes.put(a.getAttribute("name"), value);
        }
    }
}
