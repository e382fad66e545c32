package org.garnetor.wasp.wsdl;

import javax.xml.namespace.QName;

/**
 * Port metadata and the schema of its messages.
 */
public class SOAPPortInfo {
    public QName getPortTypeQName() {
        throw new UnsupportedOperationException();
    }

    public String getPortName() {
        throw new UnsupportedOperationException();
    }

    public String getEndpointURI() {
        throw new UnsupportedOperationException();
    }

    public org.garnetor.xml.schema.Schema getCorrectSchema() {
        throw new UnsupportedOperationException();
    }

    public void setCorrectSchema(org.garnetor.xml.schema.Schema schema) {
        throw new UnsupportedOperationException();
    }

    public void prepareSchema(String serializationID, String encodingURI) {
        throw new UnsupportedOperationException();
    }

    public org.garnetor.xml.schema.Schema getSchema(String serializationID, String encodingURI) {
        throw new UnsupportedOperationException();
    }
}
