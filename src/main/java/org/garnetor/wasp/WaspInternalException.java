/*
 * Checked exception for internal server failures, built from a message, a cause or both; the cause
 * is kept as the standard exception cause.
 */
package org.garnetor.wasp;

/**
 * Internal server failure (boot, modules, package repository).
 */
public class WaspInternalException extends Exception {
    private static final long serialVersionUID = 1L;

    public WaspInternalException(String message) {
        super(message);
    }

    public WaspInternalException(Throwable cause) {
        super(cause);
    }

    public WaspInternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
