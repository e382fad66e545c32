package org.ixretia.wasp.webservice;

/**
 * Service lookup failure (client side).
 */
public class LookupException extends Exception {
    private static final long serialVersionUID = 1L;

    public LookupException(String message) {
        super(message);
    }
}
