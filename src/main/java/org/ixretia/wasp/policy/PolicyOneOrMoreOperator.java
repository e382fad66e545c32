package org.ixretia.wasp.policy;

/**
 * <code>wsp:OneOrMore</code> (E142).
 */
public interface PolicyOneOrMoreOperator extends PolicyCompositor {
}
