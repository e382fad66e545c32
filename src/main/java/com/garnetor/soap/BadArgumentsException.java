package com.garnetor.soap;

/**
 * Client-side argument error (unknown parameter, OUT part sent by the client).
 */
public class BadArgumentsException extends Exception {
    private static final long serialVersionUID = 1L;

    public BadArgumentsException(String message) {
        super(message);
    }
}
