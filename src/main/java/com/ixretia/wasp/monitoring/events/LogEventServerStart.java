package com.ixretia.wasp.monitoring.events;

/**
 * Event fired when the server has started.
 */
public class LogEventServerStart {
    public String toString() {
        return "Server started";
    }
}
