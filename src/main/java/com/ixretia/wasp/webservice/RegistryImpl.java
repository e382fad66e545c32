package com.ixretia.wasp.webservice;

import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointListener;

/**
 * The <code>IRegistry</code> behind the static <code>Registry</code> facade (SMI registers
 * <code>this</code> as "org.ixretia.wasp.webservice.IRegistry", 875): publish/unpublish/lookup of
 * endpoints at run time, using the protected hooks of ServiceManagerImpl
 * (<code>mapServiceInstances</code>, <code>addInitializedConnector</code>,
 * <code>putToConnectorMaps</code>, <code>removeConnectors</code>,
 * <code>addServiceEndpointListeners</code>, <code>initConnector</code>).
 */
public class RegistryImpl extends com.ixretia.wasp.ServiceManagerImpl {
    public RegistryImpl() {
        throw new UnsupportedOperationException();
    }

    public void addListener(ServiceEndpointListener listener, boolean end) {
        throw new UnsupportedOperationException();
    }

    public void invokeServiceEndpointListenersOnPublishDone(ServiceEndpoint endpoint) {
        throw new UnsupportedOperationException();
    }
}
