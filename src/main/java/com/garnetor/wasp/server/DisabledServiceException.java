/*
 * Checked exception that only passes its message up to Exception, so callers must catch or declare
 * it.
 */
package com.garnetor.wasp.server;

/**
 * The service instance is disabled.
 */
public class DisabledServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public DisabledServiceException(String message) {
        super(message);
    }
}
