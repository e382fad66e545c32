package com.garnetor.wasp.tools.common;

/**
 * Cache of default values used by the WSDL/Java tools; cleared at shutdown.
 */
public class DefaultValuesHelper {
    public static void destroy() {
        throw new UnsupportedOperationException();
    }
}
