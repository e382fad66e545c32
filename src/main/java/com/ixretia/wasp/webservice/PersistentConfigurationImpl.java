package com.ixretia.wasp.webservice;

/**
 * Runtime access to persisting configuration changes; no member used.
 */
public class PersistentConfigurationImpl {
    public PersistentConfigurationImpl() {
        throw new UnsupportedOperationException();
    }
}
