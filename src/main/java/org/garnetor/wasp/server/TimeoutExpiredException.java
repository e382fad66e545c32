package org.garnetor.wasp.server;

/**
 * Waiting for a service state timed out.
 */
public class TimeoutExpiredException extends Exception {
    private static final long serialVersionUID = 1L;

    public TimeoutExpiredException() {
        super();
    }
}
