package com.garnetor.wasp.server.config;

import javax.xml.namespace.QName;

/**
 * View of the <code>wsdl</code> child of a binding: WSDL file and chosen
 * <code>wsdl:service</code>.
 */
public interface WSDLConfig {
    public QName getService();

    public void setService(QName service);

    public String getFile();
}
