package com.ixretia.wasp.rpc.handler;

import org.garnetor.xmlrpc.header.Header;

/**
 * Handler description with the SOAP headers it processes and their schemas (used to declare
 * headers in generated WSDL).
 */
public class WaspHandlerInfoImpl extends javax.xml.rpc.handler.HandlerInfo {
    public Header[] getWASPHeaders() {
        throw new UnsupportedOperationException();
    }

    public org.garnetor.xmlrpc.header.Schema[] getSchemas() {
        throw new UnsupportedOperationException();
    }
}
