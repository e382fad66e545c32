package com.ixretia.wasp.monitoring;

import com.garnetor.debug.LogListener;

import org.ixretia.monitoring.EventManager;

/**
 * Turns log records at or above a level into monitoring events through EventManager.
 */
public class FireEventLogListener implements LogListener {
    private final int level;

    /** @param level the lowest <code>Category</code> level that fires an event */
    public FireEventLogListener(int level) {
        this.level = level;
    }

    public void log(String category, int level, Object message, Throwable t) {
        if (level >= this.level)
            EventManager.fireEvent(category + ": " + message);
    }
}
