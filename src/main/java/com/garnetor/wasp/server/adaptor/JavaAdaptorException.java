package com.garnetor.wasp.server.adaptor;

import org.garnetor.wasp.SoapFaultException;

/**
 * Java-adaptor failure carrying an optional SOAP fault (its cause); the adaptor template answers
 * it with <code>JavaInvoker.startFault</code>, else with a generic fault.
 */
public class JavaAdaptorException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The fault is stored as the cause; getCause() returns it, or null when none is given.
     */
    public JavaAdaptorException(String message, SoapFaultException fault) {
        super(message, fault);
    }

    public JavaAdaptorException(Throwable cause) {
        super(cause);
    }
}
