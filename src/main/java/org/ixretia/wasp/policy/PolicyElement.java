package org.ixretia.wasp.policy;

/**
 * Node of a policy tree; compared by value (<code>equals</code>/<code>hashCode</code>).
 */
public interface PolicyElement {
    /**
     * Value-compared elements need equals and hashCode overridden together and kept consistent.
     */
    public int getPreference();
}
