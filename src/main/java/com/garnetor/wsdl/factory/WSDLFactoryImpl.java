package com.garnetor.wsdl.factory;

/**
 * JWSDL factory implementation; <code>extends com.ibm.wsdl.factory.WSDLFactoryImpl</code>
 * (wsdl4j) is enough. Without it SMI 2014 throws WSDLException and <code>addServiceEndpoint(…,
 * wsdlURI, …)</code> fails.
 */
public class WSDLFactoryImpl extends com.ibm.wsdl.factory.WSDLFactoryImpl {
}
