package org.garnetor.config;

/**
 * One configuration entry (node).
 */
public interface Configurable {
    public Object narrow(Class configInterface);

    public String getName();

    public String getType();

    public String getReferenceLocation();
}
