package org.garnetor.wasp.interceptor;

import java.io.IOException;
import org.garnetor.transport.Connection;

/**
 * Runs the transport interceptors of a chain over a connection.
 */
public interface TransportInterceptorChain {
    public void intercept(Connection connection) throws IOException, StopProcessingException;
}
