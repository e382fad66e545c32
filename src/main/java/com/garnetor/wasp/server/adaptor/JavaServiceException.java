package com.garnetor.wasp.server.adaptor;

/**
 * The service method itself threw (application exception).
 */
public class JavaServiceException extends JavaAdaptorException {
    private static final long serialVersionUID = 1L;

    public JavaServiceException(Throwable cause) {
        super(cause);
    }
}
