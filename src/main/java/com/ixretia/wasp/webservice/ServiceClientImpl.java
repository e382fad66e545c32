package com.ixretia.wasp.webservice;

import com.ixretia.wasp.async.AsyncCallbackService;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientContext;

/**
 * Client proxy implementation; owns the client's asynchronous callback endpoint (publishes it
 * through <code>AsyncRuntimeManager.publishAsyncService</code>).
 */
public class ServiceClientImpl extends ServiceClient {
    public AsyncCallbackService publishAsyncEndpoint(boolean registerTransport) throws PublishException {
        throw new UnsupportedOperationException();
    }

    public String getAsyncEndpointPath() {
        throw new UnsupportedOperationException();
    }

    public boolean unpublishAsyncEndpoint() throws PublishException {
        throw new UnsupportedOperationException();
    }

    public AsyncCallbackService.Frontend getAsyncService() {
        throw new UnsupportedOperationException();
    }

    public String getInterceptorsID() {
        throw new UnsupportedOperationException();
    }

    public ServiceClientContext getContext() {
        throw new UnsupportedOperationException();
    }

    public CallContext getCallContext() {
        throw new UnsupportedOperationException();
    }

    public String getAsyncTransport() {
        throw new UnsupportedOperationException();
    }

    public void setAsyncTransport(String scheme) {
        throw new UnsupportedOperationException();
    }

    public String getServiceURL() throws LookupException {
        throw new UnsupportedOperationException();
    }

    public String getWSDLLocation() {
        throw new UnsupportedOperationException();
    }

    public void setWSDLLocation(String location) {
        throw new UnsupportedOperationException();
    }
}
