package com.garnetor.wasp.server.config;

/**
 * View of a <code><GetServiceBinding></code> entry (GET-served binding); uses only inherited
 * getters (SMI 1497-1566).
 */
public interface GetServiceBindingConfig extends ServiceBindingConfig {
}
