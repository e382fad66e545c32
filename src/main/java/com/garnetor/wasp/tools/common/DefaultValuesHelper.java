package com.garnetor.wasp.tools.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of default values used by the WSDL/Java tools; cleared at shutdown.
 */
public class DefaultValuesHelper {
    private static final Map values = new HashMap();

    public static void destroy() {
        synchronized (values) {
            values.clear();
        }
    }
}
