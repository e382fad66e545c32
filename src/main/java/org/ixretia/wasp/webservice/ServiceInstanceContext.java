package org.ixretia.wasp.webservice;

/**
 * Return type of <code>ServiceInstance.getContext()</code> (SMI 2164) and type of
 * <code>CurrentImpl.ThreadLocals.serviceInstanceContext</code>.
 */
public interface ServiceInstanceContext {
    public ServiceInstance getServiceInstance();
}
