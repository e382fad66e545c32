package org.ixretia.monitoring;

import com.garnetor.debug.Category;

/**
 * Publishes monitoring events; they are written to the log of this class at debug level.
 */
public class EventManager {
    private static final Category log = Category.getCategory("org.ixretia.monitoring.EventManager");

    public static void fireEvent(Object event) {
        log.debug("event: " + event);
    }
}
