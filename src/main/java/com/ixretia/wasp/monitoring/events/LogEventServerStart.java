package com.ixretia.wasp.monitoring.events;

/**
 * Event fired when boot completes.
 */
public class LogEventServerStart {
    public LogEventServerStart() {
        throw new UnsupportedOperationException();
    }
}
