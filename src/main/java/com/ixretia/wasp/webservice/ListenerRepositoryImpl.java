package com.ixretia.wasp.webservice;

import org.garnetor.config.Configurable;
import org.ixretia.wasp.webservice.IListenerRepository;
import org.ixretia.wasp.webservice.ServiceEndpointListener;

/**
 * Named service-endpoint and service-client listeners.
 */
public class ListenerRepositoryImpl implements IListenerRepository {
    public ServiceEndpointListener getServiceEndpointListener(String ref) {
        throw new UnsupportedOperationException();
    }

    public void addListener(Configurable entry) {
        throw new UnsupportedOperationException();
    }

    public void removeServiceEndpointListener(String name) {
        throw new UnsupportedOperationException();
    }

    public void removeServiceClientListener(String name) {
        throw new UnsupportedOperationException();
    }
}
