package com.garnetor.xml;

import org.garnetor.xml.Token;

/**
 * Pool of reusable <code>Token</code> objects.
 */
public class TokenPool {
    public static Token getToken() {
        throw new UnsupportedOperationException();
    }

    public static void releaseToken(Token token) {
        throw new UnsupportedOperationException();
    }
}
