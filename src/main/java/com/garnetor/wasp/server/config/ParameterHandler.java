package com.garnetor.wasp.server.config;

/**
 * Maps a <code>?select=value</code> query parameter to a binding name.
 */
public interface ParameterHandler {
    public String getSelectValue();

    public String getServiceBindingName();
}
