package org.garnetor.util;

/**
 * Base64 decoding.
 */
public class Base64 {
    public static byte[] decode(byte[] data) {
        throw new UnsupportedOperationException();
    }
}
