package com.garnetor.wasp.server.config;

/**
 * View of one call-mediator child of the ServiceManager module entry; passed to
 * <code>Configurator.getConfigurable(Object)</code> (SMI 977).
 */
public interface CallMediatorConfig {
    public String getClassName();

    public String getClassSpaceName();
}
