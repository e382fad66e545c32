package com.garnetor.wasp.server;

import com.garnetor.util.UUID;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;
import com.ixretia.wasp.webservice.VersionCollection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.server.WSRegistry;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Binds one endpoint path to its service instance, adaptor template and mediators, and serves
 * requests for it. It puts its instance registry (a <code>WSRegistry</code>: the default
 * instance and the instances made per client, which expire after the time-to-live) into the
 * endpoint context data under "core.ws_registry".
 */
public class ServiceConnector {
    private ServiceEndpointImpl endpoint;
    private long defaultTTL;
    private AdaptorTemplate adaptor;
    private Configurable config;
    private ServiceBindingConfig bindingConfig;
    private ServiceManagerImpl manager;
    private VersionCollection olderVersions = new VersionCollection();
    private InstanceRegistry registry;
    private boolean destroyed;

    public ServiceConnector() {
    }

    public void init(ServiceEndpoint endpoint, long defaultTTL, AdaptorTemplate adaptor, Configurable config, ServiceBindingConfig bindingConfig, List serviceMediators, ServiceManagerImpl manager) throws PublishException {
        this.endpoint = (ServiceEndpointImpl) endpoint;
        this.defaultTTL = defaultTTL;
        this.adaptor = adaptor;
        this.config = config;
        this.bindingConfig = bindingConfig;
        this.manager = manager;
        this.endpoint.setMediators(serviceMediators);
        registry = new InstanceRegistry();
        this.endpoint.getContext().getContextData().put("core.ws_registry", registry);
    }

    /** @return the endpoint path */
    public String getName() {
        return endpoint.getPath();
    }

    public ServiceInstanceImpl getService() {
        return (ServiceInstanceImpl) endpoint.getServiceInstance();
    }

    public ServiceEndpoint getServiceEndpoint() {
        return endpoint;
    }

    public ServiceBindingConfig getConfig() {
        return bindingConfig;
    }

    ServiceManagerImpl getManager() {
        return manager;
    }

    public VersionCollection getOlderVersions() {
        return olderVersions;
    }

    public void setOlderVersions(VersionCollection older) {
        this.olderVersions = older;
    }

    /** Serves one request of the transport through the adaptor template. */
    public void dispatch(Connection connection) throws Exception {
        adaptor.dispatch(this, connection);
    }

    /**
     * Serves one SOAP request handed over in process (no transport); the position and flags
     * are for the handler chains.
     * @return the context holding the response message (null for a one-way call)
     */
    public SOAPMessageContext dispatch(SOAPMessageContext context, HandlerRepository.DirectionPositionEntry position, boolean request, boolean isShort, boolean fault) throws Exception {
        return adaptor.dispatch(this, context);
    }

    /** Drops the instances made per client; a repeated call does nothing. */
    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        registry.clear();
    }

    /** @return the URL (ending with <code>/</code>) relative WSDL file names are read against */
    public String getRootPath() {
        String location = config == null ? null : config.getReferenceLocation();
        return location == null ? Configurator.getWaspLocation() : location + "/";
    }

    public ServiceRegistry getRegistry() {
        return registry;
    }

    /**
     * @return a proxy implementing <code>stubInterface</code> that calls the same-named methods
     * of this connector's service instance (the one of <code>instanceId</code>, or the default
     * one) directly, in process
     */
    public Object createDirectSmartStub(ServiceConnector caller, Class stubInterface, final String instanceId) {
        InvocationHandler h = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Object target = registry.getService(instanceId);
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(target, args);
                }
                Method m = target.getClass().getMethod(method.getName(), method.getParameterTypes());
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        };
        return Proxy.newProxyInstance(stubInterface.getClassLoader(), new Class[] {stubInterface}, h);
    }

    /**
     * The instances of the endpoint: the default one (the service instance's implementation)
     * and the ones registered per client under an id, each forgotten when not used for the
     * time-to-live (the instance's, else the connector's default; in seconds, -1 = forever).
     */
    class InstanceRegistry implements WSRegistry, ServiceRegistry {
        /** id -> {object, long[] {last use in seconds}} */
        private final Map instances = new HashMap();

        public synchronized String registerService(Object service, boolean flag) {
            String id = UUID.uuidgen();
            instances.put(id, new Object[] {service, new long[] {now()}});
            return id;
        }

        /** @return the instance of that id (null = the default instance), or null if unknown */
        public Object getService(String instanceId) {
            if (instanceId == null) {
                try {
                    return ServiceConnector.this.getService().getImplementationObject();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new org.garnetor.util.RuntimeWrappedException(e);
                }
            }
            synchronized (this) {
                Object[] entry = (Object[]) instances.get(instanceId);
                if (entry == null) {
                    return null;
                }
                ((long[]) entry[1])[0] = now();
                return entry[0];
            }
        }

        public void expireServices(long nowSeconds) {
            long ttl = ServiceConnector.this.getService().getTTL();
            if (ttl < 0) {
                ttl = defaultTTL;
            }
            if (ttl < 0) {
                return;
            }
            synchronized (this) {
                for (Iterator i = instances.values().iterator(); i.hasNext();) {
                    Object[] entry = (Object[]) i.next();
                    if (((long[]) entry[1])[0] + ttl <= nowSeconds) {
                        i.remove();
                    }
                }
            }
        }

        synchronized void clear() {
            instances.clear();
        }

        private long now() {
            return System.currentTimeMillis() / 1000L;
        }
    }
}
