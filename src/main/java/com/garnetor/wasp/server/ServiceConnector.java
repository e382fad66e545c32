package com.garnetor.wasp.server;

import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;
import com.ixretia.wasp.webservice.VersionCollection;
import java.util.List;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Binds one endpoint path to its service instance, adaptor template and mediators, and serves
 * requests for it.
 */
public class ServiceConnector {
    public ServiceConnector() {
        throw new UnsupportedOperationException();
    }

    public void init(ServiceEndpoint endpoint, long defaultTTL, AdaptorTemplate adaptor, Configurable config, ServiceBindingConfig bindingConfig, List serviceMediators, ServiceManagerImpl manager) throws PublishException {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public ServiceInstanceImpl getService() {
        throw new UnsupportedOperationException();
    }

    public ServiceEndpoint getServiceEndpoint() {
        throw new UnsupportedOperationException();
    }

    public ServiceBindingConfig getConfig() {
        throw new UnsupportedOperationException();
    }

    public VersionCollection getOlderVersions() {
        throw new UnsupportedOperationException();
    }

    public void setOlderVersions(VersionCollection older) {
        throw new UnsupportedOperationException();
    }

    public void dispatch(Connection connection) throws Exception {
        throw new UnsupportedOperationException();
    }

    public SOAPMessageContext dispatch(SOAPMessageContext context, HandlerRepository.DirectionPositionEntry position, boolean request, boolean isShort, boolean fault) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void destroy() {
        throw new UnsupportedOperationException();
    }

    public String getRootPath() {
        throw new UnsupportedOperationException();
    }

    public ServiceRegistry getRegistry() {
        throw new UnsupportedOperationException();
    }

    public Object createDirectSmartStub(ServiceConnector caller, Class stubInterface, String instanceId) {
        throw new UnsupportedOperationException();
    }
}
