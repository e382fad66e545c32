package com.garnetor.soap;

/**
 * Global switch for reuse of pre-filled SOAPEnvelope objects.
 */
public class EnvelopeCaching {
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        EnvelopeCaching.enabled = enabled;
    }
}
