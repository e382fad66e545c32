package org.ixretia.wasp.webservice;

/**
 * Context of one service instance (<code>ServiceInstance.getContext()</code>), also held by
 * the call state (<code>CurrentImpl.ThreadLocals.serviceInstanceContext</code>).
 */
public interface ServiceInstanceContext {
    /**
     * Returns the instance whose getContext() gave this context.
     */
    public ServiceInstance getServiceInstance();
}
