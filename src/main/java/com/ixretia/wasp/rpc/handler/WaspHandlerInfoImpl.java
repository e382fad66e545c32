package com.ixretia.wasp.rpc.handler;

import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.Schema;

/**
 * Handler description with the SOAP headers it processes and their schemas (used to declare
 * headers in generated WSDL); filled by <code>HandlerRepositoryImpl</code> from the
 * <code>&lt;header&gt;</code> and <code>xsd:schema</code> children of a <code>&lt;handler&gt;</code>.
 */
public class WaspHandlerInfoImpl extends javax.xml.rpc.handler.HandlerInfo {
    private Header[] headers = new Header[0];

    private Schema[] schemas = new Schema[0];

    public Header[] getWASPHeaders() {
        return headers;
    }

    public void setWASPHeaders(Header[] headers) {
        this.headers = headers;
    }

    public Schema[] getSchemas() {
        return schemas;
    }

    public void setSchemas(Schema[] schemas) {
        this.schemas = schemas;
    }
}
