package org.ixretia.monitoring;

/**
 * Publishes monitoring events to registered listeners (a no-op dispatcher is acceptable).
 */
public class EventManager {
    public static void fireEvent(Object event) {
        throw new UnsupportedOperationException();
    }
}
