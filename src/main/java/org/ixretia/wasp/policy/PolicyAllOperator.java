package org.ixretia.wasp.policy;

/**
 * <code>wsp:All</code> (E128).
 */
public interface PolicyAllOperator extends PolicyCompositor {
}
