package com.garnetor.xml;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.xml.Token;

/**
 * Pool of reusable <code>Token</code> objects.
 */
public class TokenPool {
    private static final int MAX = 32;
    private static final List pool = new ArrayList();

    public static Token getToken() {
        synchronized (pool) {
            if (!pool.isEmpty()) {
                return (Token) pool.remove(pool.size() - 1);
            }
        }
        return new Token();
    }

    /** Gives a token back (cleared); the pool keeps at most 32. */
    public static void releaseToken(Token token) {
        token.clear();
        synchronized (pool) {
            if (pool.size() < MAX) {
                pool.add(token);
            }
        }
    }
}
