package org.garnetor.xmlrpc;

/**
 * Failure while building a response message.
 */
public class MessageCreatingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageCreatingException(String message) {
        super(message);
    }
}
