package org.garnetor.wasp.config;

/**
 * Callback when a service endpoint has been created.
 */
public interface EndpointCreationListener {
    public void serviceCreated();
}
