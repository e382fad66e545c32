package org.ixretia.wasp.webservice;

/**
 * Life-cycle callbacks the runtime calls on service implementation objects.
 */
public interface Initializable {
    public void init(ServiceInstance instance);

    public void destroy();
}
