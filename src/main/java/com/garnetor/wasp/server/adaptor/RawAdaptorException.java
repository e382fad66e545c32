/*
 * Checked exception that only wraps a cause; RawServiceException narrows it.
 */
package com.garnetor.wasp.server.adaptor;

/**
 * Raw-adaptor failure.
 */
public class RawAdaptorException extends Exception {
    private static final long serialVersionUID = 1L;

    public RawAdaptorException(Throwable cause) {
        super(cause);
    }
}
