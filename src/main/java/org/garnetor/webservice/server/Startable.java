package org.garnetor.webservice.server;

/**
 * Start/stop switch of a component (older API).
 */
public interface Startable {
    public void start();

    public void stop();
}
