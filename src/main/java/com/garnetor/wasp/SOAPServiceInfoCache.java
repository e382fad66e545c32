package com.garnetor.wasp;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of SOAPServiceInfo objects built from WSDL; cleared at shutdown.
 */
public class SOAPServiceInfoCache {
    private static final Map cache = new HashMap();

    public static void destroy() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
