package com.ixretia.wasp.webservice;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * Implementation behind the static <code>Current</code> facade: per-thread call state (call
 * context, endpoint/instance contexts, processing type).
 */
public class CurrentImpl implements Module, ICurrent {
    public CurrentImpl() {
        throw new UnsupportedOperationException();
    }

    public void load(Configurable config) throws WaspInternalException {
        throw new UnsupportedOperationException();
    }

    public void init() throws WaspInternalException {
        throw new UnsupportedOperationException();
    }

    public void destroy() {
        throw new UnsupportedOperationException();
    }

    public static class ThreadLocals {
        public CallContext callContext;

        public ServiceEndpointContext serviceEndpointContext;

        public ServiceInstanceContext serviceInstanceContext;
    }
}
