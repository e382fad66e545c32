package org.garnetor.wasp.interceptor;

/**
 * An interceptor stopped processing of the message.
 */
public class StopProcessingException extends Exception {
    private static final long serialVersionUID = 1L;

    public StopProcessingException(String message) {
        super(message);
    }
}
