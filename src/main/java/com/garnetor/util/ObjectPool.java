package com.garnetor.util;

/**
 * Empties every object pool at shutdown. <code>Pool</code> (the pool of JavaInvokers) is probably
 * one of its pools.
 */
public class ObjectPool {
    public static void destroyPools() {
        throw new UnsupportedOperationException();
    }
}
