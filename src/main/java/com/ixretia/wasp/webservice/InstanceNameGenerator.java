package com.ixretia.wasp.webservice;

/**
 * Unique name for a runtime-published service instance.
 */
public class InstanceNameGenerator {
    public static String generateName(Object implementation) {
        throw new UnsupportedOperationException();
    }
}
