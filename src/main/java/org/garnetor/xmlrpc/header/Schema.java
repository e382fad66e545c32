package org.garnetor.xmlrpc.header;

import org.w3c.dom.Element;

/**
 * Schema document declaring handler headers (SMI 2261).
 */
public class Schema {
    /** @return the <code>xsd:schema</code> element declaring the header elements (read by Java2WSDL) */
    public Element getElement() {
        throw new UnsupportedOperationException();
    }
}
