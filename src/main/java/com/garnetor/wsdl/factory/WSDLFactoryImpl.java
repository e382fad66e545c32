package com.garnetor.wsdl.factory;

import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import com.ibm.wsdl.extensions.soap12.SOAP12AddressImpl;

/**
 * JWSDL factory of the server (named by string in ServiceManagerImpl): wsdl4j's factory whose
 * <code>soap12:address</code> objects also implement the SOAP 1.1 <code>SOAPAddress</code>, so that
 * the service manager's address rewriting (which tests <code>instanceof SOAPAddress</code>) also
 * reaches SOAP 1.2 ports. Readers made here parse with this factory's extension registry.
 */
public class WSDLFactoryImpl extends com.ibm.wsdl.factory.WSDLFactoryImpl {
    /** <code>soap12:address</code> */
    public static final QName SOAP12_ADDRESS = new QName("http://schemas.xmlsoap.org/wsdl/soap12/", "address");

    public ExtensionRegistry newPopulatedExtensionRegistry() {
        ExtensionRegistry registry = super.newPopulatedExtensionRegistry();
        registry.mapExtensionTypes(Port.class, SOAP12_ADDRESS, SOAP12Address.class);
        return registry;
    }

    public WSDLReader newWSDLReader() {
        WSDLReader reader = super.newWSDLReader();
        reader.setExtensionRegistry(newPopulatedExtensionRegistry());
        return reader;
    }

    /** A <code>soap12:address</code> that is also a <code>SOAPAddress</code>. */
    public static class SOAP12Address extends SOAP12AddressImpl implements SOAPAddress {
        private static final long serialVersionUID = 1L;
    }
}
