package org.garnetor.wasp.serialization;

/**
 * Placeholder for an href'd value, replaced by the real object after
 * <code>resolveLocalReferences</code>.
 */
public interface Reference {
    public Object getObjectValue();
}
