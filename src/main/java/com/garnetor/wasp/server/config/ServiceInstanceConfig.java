package com.garnetor.wasp.server.config;

/**
 * View of a <code><ServiceInstance name=…></code> entry.
 */
public interface ServiceInstanceConfig {
    public String getClassName();

    public String getClassSpace();

    public boolean getDisabled();

    public void setDisabled(boolean disabled);
}
