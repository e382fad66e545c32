package com.ixretia.wasp.webservice;

import java.util.Map;
import org.garnetor.config.Configurable;

/**
 * Copies user attributes of a config entry into the instance/endpoint attribute map.
 */
public class AttributesHelper {
    public static void parseAttributes(Configurable config, ClassLoader loader, Map attributes) throws Exception {
        throw new UnsupportedOperationException();
    }
}
