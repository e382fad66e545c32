package org.ixretia.wasp.policy;

/**
 * Effective policy of one message exchange plus satisfaction tracking; stored as
 * "policy.input"/"policy.output".
 */
public interface EffectivePolicy {
    public PolicyAssertion getAssertion(PolicyAssertion assertion);

    public Policy getPolicy();

    public boolean isPolicySatisfied();

    public PolicyAssertion setSatisfied(PolicyAssertion assertion);
}
