package org.ixretia.wasp.policy;

/**
 * <code>wsp:All</code>.
 */
public interface PolicyAllOperator extends PolicyCompositor {
}
