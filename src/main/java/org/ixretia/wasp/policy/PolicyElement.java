package org.ixretia.wasp.policy;

/**
 * Node of a policy tree; value <code>equals</code>/<code>hashCode</code> (E60, 195, 215, 227).
 */
public interface PolicyElement {
    public int getPreference();
}
