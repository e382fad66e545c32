package com.garnetor.wasp;

import org.garnetor.config.Configurable;

/**
 * Registry of port-type → Java mapping entries contributed by deployed packages.
 */
public interface PortTypeMappingRegistry {
    public void addPortTypeMappingRegistryConfig(Configurable entry);

    public void removePortTypeMappingRegistryConfig(String name);
}
