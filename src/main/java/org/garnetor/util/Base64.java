package org.garnetor.util;

/**
 * Base64 decoding.
 */
public class Base64 {
    /**
     * Decodes base64 text; line breaks and other characters outside the alphabet are skipped.
     *
     * @throws IllegalArgumentException for malformed input
     */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
