package org.garnetor.wasp;

/**
 * Thrown by <code>Context.getInstance</code> for an unregistered key.
 */
public class InstanceNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InstanceNotFoundException(String key) {
        super(key);
    }
}
