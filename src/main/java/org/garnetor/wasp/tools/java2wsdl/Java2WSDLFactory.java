package org.garnetor.wasp.tools.java2wsdl;

/**
 * Creates Java2WSDL generators.
 */
public class Java2WSDLFactory {
    public static Java2WSDL newJava2WSDL() {
        throw new UnsupportedOperationException();
    }
}
