package com.ixretia.wasp.webservice;

import com.garnetor.wasp.server.ServiceConnector;
import com.garnetor.wasp.server.config.ServiceBindingConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointListener;
import org.w3c.dom.Element;

/**
 * The service-manager module (<code>&lt;module name="ServiceManager"
 * className="com.ixretia.wasp.webservice.RegistryImpl"/&gt;</code>) and the registry behind the
 * static <code>Registry</code> facade (registered as "org.ixretia.wasp.webservice.IRegistry"):
 * publish/unpublish/lookup of endpoints at run time, using the protected hooks of
 * ServiceManagerImpl. An endpoint published at run time gets a runtime ServiceBinding entry
 * (name = path, adaptor "default"); its instance is registered under its name if it is not
 * yet. A path and version may be published once; a newer version at the same path is served
 * and the older ones kept.
 */
public class RegistryImpl extends com.ixretia.wasp.ServiceManagerImpl {
    private final List endpointListeners = new ArrayList();
    private final List endpointListenersEnd = new ArrayList();

    public RegistryImpl() {
    }

    /** Adds a listener of every endpoint, called after the others when <code>end</code>. */
    public void addListener(ServiceEndpointListener listener, boolean end) {
        synchronized (endpointListeners) {
            (end ? endpointListenersEnd : endpointListeners).add(listener);
        }
    }

    /** Calls <code>onPublishDone</code> of the listeners of every endpoint. */
    public void invokeServiceEndpointListenersOnPublishDone(ServiceEndpoint endpoint) {
        List all = new ArrayList();
        synchronized (endpointListeners) {
            all.addAll(endpointListeners);
            all.addAll(endpointListenersEnd);
        }
        for (Iterator i = all.iterator(); i.hasNext();) {
            try {
                ((ServiceEndpointListener) i.next()).onPublishDone(endpoint);
            } catch (RuntimeException e) {
                cat.error("Endpoint listener failed for " + endpoint.getPath(), e);
            }
        }
    }

    /** Publishes an endpoint made at run time (<code>ServiceEndpoint.create</code>). */
    public void publish(ServiceEndpoint endpoint) throws PublishException {
        ServiceEndpointImpl se = (ServiceEndpointImpl) endpoint;
        ServiceInstanceImpl instance = (ServiceInstanceImpl) se.getServiceInstance();
        if (findEndpoint(se.getPath(), se.getParsedVersion(), false) != null) {
            throw new PublishException("Path " + se.getPath() + (se.getVersion() == null ? "" : " version " + se.getVersion()) + " is already published");
        }
        synchronized (serviceInstances) {
            if (serviceInstances.get(instance.getName()) != instance) {
                serviceInstances.put(instance.getName(), instance);
                instanceToName.put(instance, instance.getName());
                instance.setRegistered();
            }
        }
        ServiceBindingConfig binding = se.getServiceBindingConfig();
        if (binding == null) {
            Configurable c = Configurator.newRuntimeConfigurable();
            Element e = c.getElement();
            e.setAttribute("name", se.getPath());
            e.setAttribute("serviceClassRef", instance.getName());
            e.setAttribute("adaptor", "default");
            if (se.getVersion() != null) {
                e.setAttribute("version", se.getVersion());
            }
            binding = (ServiceBindingConfig) c.narrow(ServiceBindingConfig.class);
            se.setConfigurable(c);
            se.setServiceBindingConfig(binding);
        }
        se.postRegistrate();
        mapServiceInstances(se);
        ServiceConnector connector = addInitializedConnector(se, binding);
        boolean raw = false;
        try {
            raw = RawService.class.isAssignableFrom(instance.getImplementationClass());
        } catch (ClassNotFoundException e) {
            cat.warn("Class of " + instance.getName() + " not found", e);
        }
        putToConnectorMaps(connector, raw);
        se.setRegistered(true);
        invokeServiceEndpointListenersOnPublishDone(se);
        se.invokeListenersOnPublishDone();
        invokeServiceCreationListeners();
    }

    /** Unpublishes a published endpoint; the next older version at its path is served. */
    public void unpublish(ServiceEndpoint endpoint) throws PublishException {
        ServiceEndpointImpl se = (ServiceEndpointImpl) endpoint;
        if (!se.isRegistered()) {
            throw new PublishException(se + " is not published");
        }
        removeConnectors(se);
        synchronized (serviceInstances) {
            Set endpoints = (Set) serviceInstanceToServiceEndpoints.get(se.getServiceInstance());
            if (endpoints != null) {
                synchronized (endpoints) {
                    endpoints.remove(se);
                }
            }
        }
        se.setRegistered(false);
    }

    /**
     * Unpublishes the endpoint of a binding name, or of a path (the served version, or the
     * given one).
     */
    public void unpublish(String name, String version) throws PublishException {
        ServiceEndpoint se = findEndpoint(name, version == null ? null : new Version(version), true);
        if (se == null) {
            throw new PublishException("No endpoint is published as " + name + (version == null ? "" : " version " + version));
        }
        unpublish(se);
    }

    /** @return the endpoint serving <code>path</code> (POST, else GET), or null */
    public ServiceEndpoint getServiceEndpoint(String path) {
        ServiceConnector connector = getConnector(path);
        if (connector == null) {
            connector = getGetConnector(path);
        }
        return connector == null ? null : connector.getServiceEndpoint();
    }

    /**
     * Finds a published endpoint by binding name (when <code>byBinding</code>) or by path, of
     * that version (null = the served one).
     */
    private ServiceEndpointImpl findEndpoint(String name, Version version, boolean byBinding) {
        Map[] maps = {connectors, wildConnectorsB, wildConnectorsE, getConnectors, wildGetConnectorsB, wildGetConnectorsE};
        ServiceEndpointImpl byPath = null;
        for (int m = 0; m < maps.length; m++) {
            synchronized (maps[m]) {
                for (Iterator i = maps[m].values().iterator(); i.hasNext();) {
                    ServiceConnector head = (ServiceConnector) i.next();
                    List all = new ArrayList();
                    all.add(head);
                    for (Iterator o = head.getOlderVersions().iterator(); o.hasNext();) {
                        all.add(o.next());
                    }
                    for (int k = 0; k < all.size(); k++) {
                        ServiceEndpointImpl se = (ServiceEndpointImpl) ((ServiceConnector) all.get(k)).getServiceEndpoint();
                        if (version != null ? !version.equals(se.getParsedVersion()) : k > 0 && !byBinding) {
                            continue;
                        }
                        ServiceBindingConfig binding = se.getServiceBindingConfig();
                        if (byBinding && binding != null && name.equals(binding.getName())) {
                            return se;
                        }
                        if (byPath == null && name.equals(se.getPath()) && (version != null || k == 0)) {
                            byPath = se;
                        }
                    }
                }
            }
        }
        return byPath;
    }
}
