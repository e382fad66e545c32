package com.garnetor.wasp;

/**
 * Failure while building or looking up class spaces; WaspImpl.boot reports it as a
 * WaspInternalException.
 */
public class ClassSpaceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClassSpaceException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause, with its stack trace.
     */
    public ClassSpaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
