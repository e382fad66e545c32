/*
 * Checked exception that reports a transport failing to start, carrying either a message or an
 * underlying cause.
 */
package org.garnetor.transport;

/**
 * A transport could not be started.
 */
public class TransportStartException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransportStartException(String message) {
        super(message);
    }

    public TransportStartException(Throwable cause) {
        super(cause);
    }
}
