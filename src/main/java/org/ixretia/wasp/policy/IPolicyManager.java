package org.ixretia.wasp.policy;

import java.io.InputStream;
import org.garnetor.config.Configurable;
import org.ixretia.wasp.addressing.EndpointReference;

/**
 * Holds policies and policy elements from packages and computes the effective policy for an
 * endpoint reference (an <code>EffectivePolicyImpl</code> over the reference's domain).
 */
public interface IPolicyManager {
    public Policy calculateEffectivePolicy(DomainExpression domain);

    public EffectivePolicy getEffectivePolicy(EndpointReference reference);

    public EffectivePolicy getEffectivePolicy(EndpointReference reference, EffectivePolicy inputPolicy);

    public void addPolicyElement(Configurable entry);

    public void removePolicyElement(Configurable entry);

    /**
     * The url names the policy, and removePolicy(url) refers to one added under that same url.
     */
    public void addPolicy(String url, InputStream policy);

    public void removePolicy(String url);
}
