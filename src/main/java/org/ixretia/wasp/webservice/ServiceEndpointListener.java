package org.ixretia.wasp.webservice;

/**
 * Listener of published endpoints: one attached to an endpoint (a binding's
 * <code>&lt;listeners ref=".."/&gt;</code>, named by a <code>&lt;listener&gt;</code> entry) or
 * registered with the registry for every endpoint.
 */
public interface ServiceEndpointListener {
    /** Called when the endpoint has been published and serves requests. */
    public void onPublishDone(ServiceEndpoint endpoint);
}
