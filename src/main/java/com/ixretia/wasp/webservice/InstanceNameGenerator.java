package com.ixretia.wasp.webservice;

/**
 * Unique names for service instances published at run time: the class name of the
 * implementation and a serial number.
 */
public class InstanceNameGenerator {
    private static long counter;

    public static String generateName(Object implementation) {
        long n;
        synchronized (InstanceNameGenerator.class) {
            n = ++counter;
        }
        return implementation.getClass().getName() + "_" + n;
    }
}
