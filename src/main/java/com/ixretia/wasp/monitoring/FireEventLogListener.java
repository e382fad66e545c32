package com.ixretia.wasp.monitoring;

import com.garnetor.debug.LogListener;

/**
 * Turns log records (at or above level 3, meaning not visible) into monitoring events through
 * EventManager.
 */
public class FireEventLogListener implements LogListener {
    public FireEventLogListener(int level) {
        throw new UnsupportedOperationException();
    }

    public void log(String category, int level, Object message, Throwable t) {
        throw new UnsupportedOperationException();
    }
}
