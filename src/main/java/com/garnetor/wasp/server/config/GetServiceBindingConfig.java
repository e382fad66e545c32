package com.garnetor.wasp.server.config;

/**
 * View of a <code><GetServiceBinding></code> entry (GET-served binding), with the attributes of
 * a ServiceBinding.
 */
public interface GetServiceBindingConfig extends ServiceBindingConfig {
}
