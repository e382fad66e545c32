package org.garnetor.transport;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

/**
 * Registry of client and server transports by scheme; routes every server request to the
 * installed ConnectionHandler. Its implementation is a module, so that
 * <code>destroyModules()</code> stops its servers.
 */
public interface TransportRepository {
    /**
     * One scheme can have several transports, hence the array.
     */
    public Transport[] getTransportForScheme(String scheme);

    public Object addServer(Configurable transportConfig, boolean persistent) throws TransportStartException;

    public void removeTransport(String name);

    public String getLocalPath(Endpoint absoluteUrl);

    public Object[] getAbsolutePath(String localPath);

    public void addTransport(Configurable transportConfig, boolean persistent);

    /**
     * One handler serves all servers; every server request is routed to it.
     */
    public void setHandler(ConnectionHandler handler);
}
