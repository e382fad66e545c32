package org.ixretia.wasp.policy;

/**
 * A policy expression (root compositor). Per WS-Policy a <code>Policy</code> is an
 * <code>All</code> of its children, so it is a PolicyAllOperator (EffectivePolicyImpl then
 * asserts it when all its children are asserted).
 */
public interface Policy extends PolicyAllOperator {
}
