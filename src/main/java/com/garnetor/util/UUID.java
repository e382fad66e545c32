package com.garnetor.util;

/**
 * Returns a globally unique id string.
 */
public class UUID {
    public static String uuidgen() {
        throw new UnsupportedOperationException();
    }
}
