package com.garnetor.wasp.server.adaptor;

/**
 * Caps the number of automatically created service instances.
 */
public class InstanceNumberLimitor {
    public boolean canCreateInstance() {
        throw new UnsupportedOperationException();
    }
}
