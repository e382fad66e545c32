package com.garnetor.wasp.interceptor;

import org.garnetor.config.Configurable;

/**
 * Registry of transport interceptors and interceptor chains, by entry name.
 */
public interface InterceptorRepository {
    public void addInterceptor(Configurable entry);

    /**
     * Takes the name of an entry given to addInterceptor; chains are removed through removeChain.
     */
    public void removeInterceptor(String name);

    public void addChain(Configurable entry);

    public void removeChain(String name);
}
