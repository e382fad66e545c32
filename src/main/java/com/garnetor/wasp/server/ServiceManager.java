package com.garnetor.wasp.server;

/**
 * Older-API service-state facade (enable/disable/state); no member used.
 */
public class ServiceManager {
    public ServiceManager() {
        throw new UnsupportedOperationException();
    }
}
