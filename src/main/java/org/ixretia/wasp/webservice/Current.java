package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.CurrentImpl;

/**
 * Static access to the current thread's call state (backed by CurrentImpl and the "threadlocal:*"
 * entries).
 */
public class Current {
    /** @return the call context of the current thread (never null) */
    public static CallContext getCallContext() {
        return CurrentImpl.getCallContext();
    }

    /** @return 1 when the thread processes a received fault, else 0 */
    public static int getProcessingType() {
        CurrentImpl.ThreadLocals locals = CurrentImpl.getThreadLocals();
        return locals == null ? 0 : locals.processingType;
    }
}
