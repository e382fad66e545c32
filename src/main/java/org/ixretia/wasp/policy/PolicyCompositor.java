package org.ixretia.wasp.policy;

/**
 * Operator node with children.
 */
public interface PolicyCompositor extends PolicyElement {
    public PolicyElement[] getElements();
}
