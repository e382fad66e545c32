package org.garnetor.config;

import java.util.Map;
import org.garnetor.wasp.WaspInternalException;

/**
 * Static access to the configuration service chosen at boot
 * (<code>wasp.configurator.class</code>).
 */
public class Configurator {
    public Configurator() {
        throw new UnsupportedOperationException();
    }

    public static void init(Map bootArguments, boolean lock) throws WaspInternalException {
        throw new UnsupportedOperationException();
    }

    public static Configurable newRuntimeConfigurable() {
        throw new UnsupportedOperationException();
    }

    public static String getWaspLocation() {
        throw new UnsupportedOperationException();
    }

    public static Configurable getConfigurable(String type, String name) {
        throw new UnsupportedOperationException();
    }

    public static Configurable getConfigurable(Object narrowedView) {
        throw new UnsupportedOperationException();
    }

    public static Configurable[] getTopEntries(String type) {
        throw new UnsupportedOperationException();
    }

    public static void destroy() {
        throw new UnsupportedOperationException();
    }
}
