package com.garnetor.wasp;

/**
 * Cache of SOAPServiceInfo objects built from WSDL; cleared at shutdown.
 */
public class SOAPServiceInfoCache {
    public static void destroy() {
        throw new UnsupportedOperationException();
    }
}
