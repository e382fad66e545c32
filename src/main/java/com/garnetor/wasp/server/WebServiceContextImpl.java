/*
 * Adapts a ServiceInstanceContext to the WebServiceContext type. The name is fixed when the object
 * is built, while the instance is looked up on the context each time.
 */
package com.garnetor.wasp.server;

import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * Older-API context of one service instance; <code>getServiceInstanceName()</code> returns
 * <code>name</code>, <code>getServiceInstance()</code> the instance.
 */
public class WebServiceContextImpl implements WebServiceContext {
    private final String name;
    private final ServiceInstanceContext instanceContext;

    public WebServiceContextImpl(String name, ServiceInstanceContext instanceContext) {
        this.name = name;
        this.instanceContext = instanceContext;
    }

    /**
     * Delegates on every call, so the result follows whatever instance the wrapped context holds
     * at that moment.
     */
    public ServiceInstance getServiceInstance() {
        return instanceContext.getServiceInstance();
    }

    public String getServiceInstanceName() {
        return name;
    }
}
