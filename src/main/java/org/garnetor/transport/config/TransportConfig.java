package org.garnetor.transport.config;

/**
 * View of a <code><transport></code> entry or of a runtime transport config.
 */
public interface TransportConfig {
    public void setName(String name);

    public void setScheme(String scheme);

    public void setDefaultServer(boolean defaultServer);

    public void setPreload(boolean preload);

    public String getName();
}
