package com.garnetor.util;

/**
 * Globally unique ids.
 */
public class UUID {
    /** @return a random (version 4) UUID in its 36-character text form */
    public static String uuidgen() {
        return java.util.UUID.randomUUID().toString();
    }
}
