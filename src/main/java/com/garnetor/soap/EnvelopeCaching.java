package com.garnetor.soap;

/**
 * Global switch for reuse of pre-filled SOAPEnvelope objects.
 */
public class EnvelopeCaching {
    public static void setEnabled(boolean enabled) {
        throw new UnsupportedOperationException();
    }
}
