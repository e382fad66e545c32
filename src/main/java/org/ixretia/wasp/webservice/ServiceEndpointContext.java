package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * Context data of one endpoint.
 */
public interface ServiceEndpointContext {
    public ServiceEndpoint getServiceEndpoint();

    public Map getContextData();
}
