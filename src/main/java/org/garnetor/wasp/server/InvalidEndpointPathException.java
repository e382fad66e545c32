package org.garnetor.wasp.server;

/**
 * Bad or unknown endpoint path (older API).
 */
public class InvalidEndpointPathException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidEndpointPathException(String message) {
        super(message);
    }
}
