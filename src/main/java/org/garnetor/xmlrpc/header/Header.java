package org.garnetor.xmlrpc.header;

import javax.xml.namespace.QName;

/**
 * Declaration of a SOAP header processed by a handler: the header element and its direction
 * (bit 1 = in the request, bit 2 = in the response).
 */
public class Header {
    public static final int IN = 1;

    public static final int OUT = 2;

    private QName name;

    private int direction;

    public Header() {
    }

    public Header(QName name, int direction) {
        this.name = name;
        this.direction = direction;
    }

    public int getDirection() {
        return direction;
    }

    public QName getName() {
        return name;
    }
}
