package org.garnetor.wasp;

/**
 * Global key → object registry (filled by InitialReferencesRegistrar). The class object itself is
 * used as a global lock/monitor (<code>Class.forName("org.garnetor.wasp.Context")</code>, SMI
 * 289-1162, ARM 153-159).
 */
public class Context {
    public static Object getInstance(String key) {
        throw new UnsupportedOperationException();
    }

    public static Object getInstance(Class key) {
        throw new UnsupportedOperationException();
    }

    public static boolean isRegistered(String key) {
        throw new UnsupportedOperationException();
    }

    public static void destroy() {
        throw new UnsupportedOperationException();
    }
}
