package com.ixretia.wasp.monitoring.events;

/**
 * Event fired when the server has stopped.
 */
public class LogEventServerStop {
    public String toString() {
        return "Server stopped";
    }
}
