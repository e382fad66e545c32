package com.ixretia.wasp;

import org.ixretia.wasp.ServiceManagerListener;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpointListener;

/**
 * "End" listener that adds system SOAP headers to generated WSDLs and endpoints; a no-op
 * implementation is valid.
 */
public class SystemHeadersAddingListener implements org.ixretia.wasp.ServiceManagerListener, ServiceEndpointListener {
    public SystemHeadersAddingListener() {
        throw new UnsupportedOperationException();
    }

    public Object onObtainImplamentation(String name, ClassLoader loader) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        throw new UnsupportedOperationException();
    }

    public void onGenerateWSDL(ServiceManagerListener.WSDLGenerationEvent event) throws PublishException {
        throw new UnsupportedOperationException();
    }
}
