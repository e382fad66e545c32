package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Caps the number of automatically created instances of one service instance at its
 * <code>maxInstances</code> (none or less than 1 = no cap). An instance counts while it is
 * reachable (the endpoint's registry keeps it until its time-to-live expires).
 */
public class InstanceNumberLimitor {
    private final ServiceInstanceImpl instance;
    private final Map created = new WeakHashMap();

    public InstanceNumberLimitor(ServiceInstanceImpl instance) {
        this.instance = instance;
    }

    /** @return true if one more instance may be created */
    public synchronized boolean canCreateInstance() {
        Integer max = instance.getMaxInstances();
        return max == null || max.intValue() < 1 || created.size() < max.intValue();
    }

    /** Counts a created instance. */
    public synchronized void instanceCreated(Object service) {
        created.put(service, null);
    }
}
