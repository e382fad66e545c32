package org.garnetor.xmlrpc.header;

import org.w3c.dom.Element;

/**
 * Schema document declaring handler headers: an <code>xsd:schema</code> element that
 * the WSDL generator adds to <code>wsdl:types</code>.
 */
public class Schema {
    private Element element;

    /**
     * With this constructor the element stays null, so getElement returns null.
     */
    public Schema() {
    }

    public Schema(Element element) {
        this.element = element;
    }

    /** @return the <code>xsd:schema</code> element declaring the header elements (read by Java2WSDL) */
    public Element getElement() {
        return element;
    }
}
