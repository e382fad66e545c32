package com.garnetor.wasp.server;

import org.garnetor.config.Configurable;

/**
 * Deployment-time entry into the service manager (publish/unpublish configured instances and
 * bindings).
 */
public interface Dispatcher {
    public void addServiceInstance(Configurable entry);

    public void removeServiceInstance(String name);

    public void addServiceBinding(Configurable entry);

    public void removeServiceBinding(String name);
}
