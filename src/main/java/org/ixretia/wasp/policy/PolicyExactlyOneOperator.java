package org.ixretia.wasp.policy;

/**
 * <code>wsp:ExactlyOne</code>.
 */
public interface PolicyExactlyOneOperator extends PolicyCompositor {
}
