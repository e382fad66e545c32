package org.garnetor.transport;

import org.garnetor.transport.client.Endpoint;

/**
 * One transport (e.g. an HTTP server); maps local paths to the absolute URLs it serves them
 * under.
 */
public interface Transport {
    public int getType();

    public boolean isStarted();

    public void start(Endpoint bindAddressOrNull) throws TransportStartException;

    public Endpoint[] getAbsolutePath(String localPath);

    public void stop();
}
