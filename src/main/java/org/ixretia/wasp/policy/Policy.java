package org.ixretia.wasp.policy;

/**
 * A policy expression (root compositor).
 */
public interface Policy extends PolicyCompositor {
}
