package com.garnetor.wasp.server;

/**
 * Older-API service-state facade, registered as "org.garnetor.wasp.server.ServiceStateManager";
 * the state operations themselves are on the service manager (enable, disable, getServiceState,
 * waitForState).
 */
public class ServiceManager {
    public ServiceManager() {
    }
}
