package com.garnetor.wasp.server;

import org.garnetor.wasp.server.WSContext;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Older-API context of one published endpoint.
 */
public class WSContextImpl extends WSContext {
    public WSContextImpl(ServiceEndpoint endpoint) {
        throw new UnsupportedOperationException();
    }

    public String getPath() {
        throw new UnsupportedOperationException();
    }
}
