package com.garnetor.wasp.interceptor;

import org.garnetor.config.Configurable;

/**
 * Implementation of the interceptor repository; resolves a chain id to a
 * <code>TransportInterceptorChain</code>.
 */
public class InterceptorRepositoryImpl implements InterceptorRepository {
    public Object getChain(String interceptorsID) {
        throw new UnsupportedOperationException();
    }

    public void addInterceptor(Configurable entry) {
        throw new UnsupportedOperationException();
    }

    public void removeInterceptor(String name) {
        throw new UnsupportedOperationException();
    }

    public void addChain(Configurable entry) {
        throw new UnsupportedOperationException();
    }

    public void removeChain(String name) {
        throw new UnsupportedOperationException();
    }
}
