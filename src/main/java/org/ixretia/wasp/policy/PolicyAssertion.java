package org.ixretia.wasp.policy;

/**
 * One policy assertion (value equality).
 */
public interface PolicyAssertion extends PolicyElement {
}
