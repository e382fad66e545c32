package org.garnetor.wasp.wsdl;

import javax.xml.namespace.QName;

/**
 * Service metadata (wsdl:service).
 */
public class SOAPServiceInfo {
    public QName getServiceQName() {
        throw new UnsupportedOperationException();
    }
}
