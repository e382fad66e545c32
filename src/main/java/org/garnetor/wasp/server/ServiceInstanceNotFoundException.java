package org.garnetor.wasp.server;

/**
 * No service instance of that name.
 */
public class ServiceInstanceNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceInstanceNotFoundException(String message) {
        super(message);
    }
}
