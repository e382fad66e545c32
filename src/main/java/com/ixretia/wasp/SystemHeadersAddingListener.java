package com.ixretia.wasp;

import org.ixretia.wasp.ServiceManagerListener;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointListener;

/**
 * "End" listener that adds system SOAP headers to generated WSDLs and endpoints. No system
 * header is defined, so it leaves WSDLs and endpoints as they are and obtains no
 * implementation.
 */
public class SystemHeadersAddingListener implements org.ixretia.wasp.ServiceManagerListener, ServiceEndpointListener {
    public SystemHeadersAddingListener() {
    }

    public Object onObtainImplamentation(String name, ClassLoader loader) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return null;
    }

    public void onGenerateWSDL(ServiceManagerListener.WSDLGenerationEvent event) throws PublishException {
    }

    public void onPublishDone(ServiceEndpoint endpoint) {
    }
}
