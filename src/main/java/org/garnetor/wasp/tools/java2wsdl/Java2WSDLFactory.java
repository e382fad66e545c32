package org.garnetor.wasp.tools.java2wsdl;

/**
 * Creates Java2WSDL generators.
 */
public class Java2WSDLFactory {
    /** @return a new generator (one per generated definition) */
    public static Java2WSDL newJava2WSDL() {
        return new Java2WSDLImpl();
    }
}
