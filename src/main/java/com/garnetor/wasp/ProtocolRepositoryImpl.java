package com.garnetor.wasp;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;

/**
 * Repository of XML protocols (soap11/soap12). A module registered under
 * "org.garnetor.wasp.ProtocolRepository"; the service manager only keeps a reference to it.
 */
public class ProtocolRepositoryImpl implements Module {
    public void load(Configurable config) {
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.ProtocolRepository", this);
    }

    public void init() {
    }

    public void destroy() {
    }
}
