package com.garnetor.wasp.server.config;

/**
 * View of one call-mediator child of the ServiceManager module entry; the call mediator's
 * <code>init</code> gets the entry behind it (<code>Configurator.getConfigurable(Object)</code>).
 */
public interface CallMediatorConfig {
    /**
     * Name of the call-mediator class for this child entry.
     */
    public String getClassName();

    public String getClassSpaceName();
}
