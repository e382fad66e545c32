package org.ixretia.wasp.webservice;

/**
 * Static access to the current thread's call state (backed by CurrentImpl and the "threadlocal:*"
 * entries).
 */
public class Current {
    public static CallContext getCallContext() {
        throw new UnsupportedOperationException();
    }

    public static int getProcessingType() {
        throw new UnsupportedOperationException();
    }
}
