package com.ixretia.wasp.webservice;

/**
 * The object the service manager registers as
 * "org.ixretia.wasp.webservice.IPersistentConfiguration"; nothing looks it up, so it holds no
 * operation (the configurator's own <code>flush()</code> writes changed configuration files).
 */
public class PersistentConfigurationImpl {
    public PersistentConfigurationImpl() {
    }
}
