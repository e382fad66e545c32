package org.garnetor.wasp.server;

/**
 * A service instance cannot change to the requested state.
 */
public class InvalidStateTransitionException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidStateTransitionException(String message) {
        super(message);
    }
}
