package org.garnetor.wasp;

import org.garnetor.config.Configurable;

/**
 * A server module created by ModuleRepository from a <code><module></code> entry:
 * <code>load</code> (read config, register in Context), <code>init</code> (after all modules
 * loaded), <code>destroy</code>.
 */
public interface Module {
    public void load(Configurable config) throws WaspInternalException;

    public void init() throws WaspInternalException;

    public void destroy();
}
