/*
 * Unchecked exception that carries a checked one as its cause; getException returns that cause.
 */
package org.garnetor.util;

/**
 * Unchecked wrapper for checked exceptions.
 */
public class RuntimeWrappedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }

    public RuntimeWrappedException(String message, Throwable cause) {
        super(message, cause);
    }

    public Throwable getException() {
        return getCause();
    }
}
