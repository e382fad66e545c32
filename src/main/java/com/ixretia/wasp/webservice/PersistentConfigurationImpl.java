package com.ixretia.wasp.webservice;

import org.garnetor.config.IConfigurator;
import org.garnetor.wasp.Context;

/**
 * Runtime access to persisting configuration changes (registered as
 * "org.ixretia.wasp.webservice.IPersistentConfiguration"): the service manager changes the live
 * configuration (e.g. the <code>disabled</code> flag of a ServiceInstance); <code>flush()</code>
 * writes the changed configuration files.
 */
public class PersistentConfigurationImpl {
    public PersistentConfigurationImpl() {
    }

    /** Writes every changed file-backed configuration document. */
    public void flush() {
        ((IConfigurator) Context.getInstance(IConfigurator.CONTEXT_KEY)).flush();
    }
}
