package org.garnetor.transport.server;

/**
 * Receiver of server requests by method (the ServiceManager's dispatcher).
 */
public interface ConnectionHandler {
    public void handlePost(ServerConnection connection);

    public void handleGet(ServerConnection connection);

    public void handlePut(ServerConnection connection);

    public void handleDelete(ServerConnection connection);
}
