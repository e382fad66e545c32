package org.ixretia.wasp.policy;

/**
 * Policy subject (scope): the domain of an EffectivePolicyImpl, given to
 * <code>IPolicyManager.calculateEffectivePolicy</code>.
 */
public interface DomainExpression {
}
