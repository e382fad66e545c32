package org.ixretia.wasp.webservice;

import org.garnetor.config.Configurable;

/**
 * Named service-endpoint and service-client listeners contributed by packages.
 */
public interface IListenerRepository {
    public void addListener(Configurable entry);

    public void removeServiceEndpointListener(String name);

    public void removeServiceClientListener(String name);
}
