/*
 * Adapts a ServiceEndpoint to the WSContext type: getPath asks the wrapped endpoint on every call
 * instead of keeping its own copy of the path.
 */
package com.garnetor.wasp.server;

import org.garnetor.wasp.server.WSContext;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Older-API context of one published endpoint.
 */
public class WSContextImpl extends WSContext {
    private final ServiceEndpoint endpoint;

    public WSContextImpl(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public String getPath() {
        return endpoint.getPath();
    }
}
