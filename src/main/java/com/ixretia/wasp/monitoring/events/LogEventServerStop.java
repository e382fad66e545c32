package com.ixretia.wasp.monitoring.events;

/**
 * Event fired at the start of shutdown.
 */
public class LogEventServerStop {
    public LogEventServerStop() {
        throw new UnsupportedOperationException();
    }
}
