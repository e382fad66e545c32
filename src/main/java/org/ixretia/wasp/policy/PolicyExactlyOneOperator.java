package org.ixretia.wasp.policy;

/**
 * <code>wsp:ExactlyOne</code> (E124).
 */
public interface PolicyExactlyOneOperator extends PolicyCompositor {
}
