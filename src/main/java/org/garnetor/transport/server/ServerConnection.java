package org.garnetor.transport.server;

import org.garnetor.transport.Connection;

/**
 * Server side of one exchange.
 */
public interface ServerConnection extends Connection {
}
