package com.garnetor.wasp.server;

import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * Older-API context of one service instance; <code>getServiceInstanceName()</code> returns
 * <code>name</code>, <code>getServiceInstance()</code> the instance.
 */
public class WebServiceContextImpl implements WebServiceContext {
    public WebServiceContextImpl(String name, ServiceInstanceContext instanceContext) {
        throw new UnsupportedOperationException();
    }

    public ServiceInstance getServiceInstance() {
        throw new UnsupportedOperationException();
    }

    public String getServiceInstanceName() {
        throw new UnsupportedOperationException();
    }
}
