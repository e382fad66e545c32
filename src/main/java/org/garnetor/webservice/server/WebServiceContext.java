package org.garnetor.webservice.server;

import org.ixretia.wasp.webservice.ServiceInstance;

/**
 * Older-API handle of a service instance.
 */
public interface WebServiceContext {
    public ServiceInstance getServiceInstance();

    public String getServiceInstanceName();
}
