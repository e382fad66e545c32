package com.garnetor.wasp.interceptor;

import org.garnetor.config.Configurable;

/**
 * Registry of transport interceptors and interceptor chains. All calls sit inside catch
 * Exception.
 */
public interface InterceptorRepository {
    public void addInterceptor(Configurable entry);

    public void removeInterceptor(String name);

    public void addChain(Configurable entry);

    public void removeChain(String name);
}
