package org.garnetor.transport.config;

/**
 * View of a <code><transport name=".." scheme="http" server="true" host=".." port=".."/></code>
 * entry or of a runtime transport config. Host default 127.0.0.1, port default 0 (a free one).
 */
public interface TransportConfig {
    public void setName(String name);

    public void setScheme(String scheme);

    public void setDefaultServer(boolean defaultServer);

    public void setPreload(boolean preload);

    public String getName();

    public String getScheme();

    public String getHost();

    public Integer getPort();

    /** @return whether it is a server transport; throws when the attribute is absent */
    public boolean isServer();
}
