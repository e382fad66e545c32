package org.ixretia.wasp.policy;

/**
 * <code>wsp:OneOrMore</code>.
 */
public interface PolicyOneOrMoreOperator extends PolicyCompositor {
}
