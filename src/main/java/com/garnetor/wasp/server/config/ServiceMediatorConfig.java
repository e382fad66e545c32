package com.garnetor.wasp.server.config;

/**
 * View of a <code><ServiceMediator name=…></code> entry.
 */
public interface ServiceMediatorConfig {
    public String getClassName();

    public String getClassSpaceName();
}
