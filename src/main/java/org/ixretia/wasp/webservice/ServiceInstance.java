package org.ixretia.wasp.webservice;

/**
 * A service implementation (object or class) behind endpoints.
 */
public interface ServiceInstance {
    public Class getImplementationClass() throws ClassNotFoundException;

    public ServiceInstanceContext getContext();

    public Object getImplementationObject() throws Exception;
}
