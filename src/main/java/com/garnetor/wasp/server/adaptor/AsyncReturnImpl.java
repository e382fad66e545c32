package com.garnetor.wasp.server.adaptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The server-side object passed as first argument of an asynchronous service method; collects the
 * result set by the method (directly or through a Proxy over the user's AsyncReturn sub-
 * interface).
 */
public class AsyncReturnImpl implements InvocationHandler, org.garnetor.wasp.types.AsyncReturn {
    public AsyncReturnImpl(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public boolean isFinished() {
        throw new UnsupportedOperationException();
    }

    public void throwException(Exception e) {
        throw new UnsupportedOperationException();
    }

    public void waitForFinish() {
        throw new UnsupportedOperationException();
    }

    public Object getReturnValue() {
        throw new UnsupportedOperationException();
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        throw new UnsupportedOperationException();
    }
}
