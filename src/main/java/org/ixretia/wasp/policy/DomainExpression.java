package org.ixretia.wasp.policy;

/**
 * Policy subject (scope); given to EffectivePolicyImpl (E20, 28) and to
 * <code>IPolicyManager.calculateEffectivePolicy</code>.
 */
public interface DomainExpression {
}
