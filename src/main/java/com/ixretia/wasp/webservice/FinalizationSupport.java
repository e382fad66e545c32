package com.ixretia.wasp.webservice;

/**
 * Drains a reference queue of collected service objects and runs their clean-up.
 */
public class FinalizationSupport {
    public static void doFinalization() {
        throw new UnsupportedOperationException();
    }
}
