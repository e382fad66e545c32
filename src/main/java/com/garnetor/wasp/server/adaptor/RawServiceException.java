/*
 * Extends RawAdaptorException, so code catching the parent also catches this; it only wraps a
 * cause.
 */
package com.garnetor.wasp.server.adaptor;

/**
 * The raw service's <code>process</code> threw.
 */
public class RawServiceException extends RawAdaptorException {
    private static final long serialVersionUID = 1L;

    public RawServiceException(Throwable cause) {
        super(cause);
    }
}
