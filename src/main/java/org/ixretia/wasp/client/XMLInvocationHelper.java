package org.ixretia.wasp.client;

/**
 * Releases client-invocation resources at shutdown.
 */
public class XMLInvocationHelper {
    /** Nothing is held yet: the client area fills this in. */
    public static void close() {
    }
}
