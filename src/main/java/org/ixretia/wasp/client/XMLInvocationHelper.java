package org.ixretia.wasp.client;

/**
 * Releases client-invocation resources at shutdown.
 */
public class XMLInvocationHelper {
    public static void close() {
        throw new UnsupportedOperationException();
    }
}
