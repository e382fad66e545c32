package com.ixretia.wasp.webservice;

import java.util.HashMap;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * Implementation behind the static <code>Current</code> facade: per-thread call state (call
 * context, endpoint/instance contexts, processing type). The service runtime
 * enters a <code>ThreadLocals</code> for each call (<code>enter</code>/<code>leave</code>); its
 * call context is also put into the Context thread-locals "threadlocal:CallContext" and
 * "org.ixretia.wasp.webservice.CallContext" (inheritable, so threads started by a service see
 * it).
 */
public class CurrentImpl implements Module, ICurrent {
    /** Context keys of the thread-locals holding the call context */
    private static final String[] CALL_CONTEXT_KEYS = {
        "threadlocal:CallContext", "org.ixretia.wasp.webservice.CallContext"
    };

    private static final ThreadLocal current = new InheritableThreadLocal();

    public CurrentImpl() {
    }

    public void load(Configurable config) {
    }

    public void init() {
    }

    /** Forgets the call state of the calling thread. */
    public void destroy() {
        current.set(null);
    }

    /**
     * Makes <code>locals</code> the call state of the calling thread.
     * @return the previous state, to be given to <code>leave</code>
     */
    public static ThreadLocals enter(ThreadLocals locals) {
        ThreadLocals previous = (ThreadLocals) current.get();
        set(locals);
        return previous;
    }

    /** Restores the call state <code>enter</code> returned. */
    public static void leave(ThreadLocals previous) {
        set(previous);
    }

    private static void set(ThreadLocals locals) {
        current.set(locals);
        for (int i = 0; i < CALL_CONTEXT_KEYS.length; i++) {
            if (Context.isRegistered(CALL_CONTEXT_KEYS[i])) {
                ((ThreadLocal) Context.getInstance(CALL_CONTEXT_KEYS[i])).set(locals == null ? null : locals.callContext);
            }
        }
    }

    /** @return the call state of the calling thread, or null outside a call */
    public static ThreadLocals getThreadLocals() {
        return (ThreadLocals) current.get();
    }

    /**
     * @return the call context of the calling thread: the one of the running call, else one kept
     * for the thread (made empty on first use)
     */
    public static CallContext getCallContext() {
        ThreadLocals locals = (ThreadLocals) current.get();
        if (locals == null) {
            locals = new ThreadLocals();
            locals.callContext = new CallContextImpl(new HashMap());
            set(locals);
        }
        return locals.callContext;
    }

    /** The call state handed to adaptors for one request. */
    public static class ThreadLocals {
        public CallContext callContext;

        public ServiceEndpointContext serviceEndpointContext;

        public ServiceInstanceContext serviceInstanceContext;

        /** 1 = processing a received fault, 0 otherwise */
        public int processingType;
    }
}
