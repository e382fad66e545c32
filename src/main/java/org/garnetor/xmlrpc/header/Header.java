package org.garnetor.xmlrpc.header;

import javax.xml.namespace.QName;

/**
 * Declaration of a SOAP header processed by a handler.
 */
public class Header {
    public int getDirection() {
        throw new UnsupportedOperationException();
    }

    public QName getName() {
        throw new UnsupportedOperationException();
    }
}
