package com.garnetor.util;

/**
 * A pool the caller took the JavaInvoker from; <code>release</code> gives the instance back.
 */
public interface Pool {
    public void release(Object pooled);
}
