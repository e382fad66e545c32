/*
 * Callbacks through which a raw service works on the transport Connection itself. Every method but
 * destroy receives the thread-local call state, and all but prepareReply and destroy also receive
 * the endpoint.
 */
package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.interceptor.StopProcessingException;

/**
 * Adaptor for raw (transport-level) services, driven by AdaptorTemplate.
 */
public interface RawAdaptor {
    public void init(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint);

    /**
     * The only method here that can throw StopProcessingException as well as RawAdaptorException.
     */
    public void startRequest(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection) throws StopProcessingException, RawAdaptorException;

    public void prepareReply(CurrentImpl.ThreadLocals threadLocals, Connection connection, String multipartType);

    /**
     * Unlike startFault, this returns a Connection and may fail with RawAdaptorException. The
     * status code is a boxed Integer and may be null.
     */
    public Connection startReply(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection, Integer statusCode) throws RawAdaptorException;

    /**
     * Declares no checked exceptions, so an implementation has to handle its own failures while
     * setting up the fault.
     */
    public void startFault(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection, Integer statusCode);

    public void dispatch(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection) throws RawAdaptorException;

    public void endCall(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection);

    public void destroy();
}
