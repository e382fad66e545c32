package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Module;
import org.ixretia.wasp.webservice.IListenerRepository;
import org.ixretia.wasp.webservice.ServiceEndpointListener;

/**
 * Named service-endpoint and service-client listeners (module, Context key
 * "org.ixretia.wasp.webservice.ListenerRepository"). A <code>&lt;listener name=".."
 * className=".." [classSpace=".."]/&gt;</code> entry makes one listener object (class space:
 * the named one, else the package's own for a package entry, else <code>wasp</code>); an
 * object implementing <code>ServiceEndpointListener</code> is an endpoint listener (named by a
 * binding's <code>&lt;listeners ref=".."/&gt;</code>), any other a client listener. The entries
 * of the main configuration are added at <code>init</code>, the packages' ones on deployment.
 */
public class ListenerRepositoryImpl implements IListenerRepository, Module {
    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.ListenerRepositoryImpl");

    /** The attributes of a <code>&lt;listener&gt;</code> entry */
    interface ListenerConfig {
        String getClassName();

        String getClassSpace();
    }

    private final Map endpointListeners = new HashMap();
    private final Map clientListeners = new HashMap();
    private String location;

    public ListenerRepositoryImpl() {
    }

    public void load(Configurable config) {
        location = config.getReferenceLocation();
        InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.webservice.ListenerRepository", this);
    }

    /** Adds the listener entries of the main configuration. */
    public void init() {
        Configurable[] entries = Configurator.getTopEntries("listener", location);
        for (int i = 0; i < entries.length; i++) {
            addListener(entries[i]);
        }
    }

    public synchronized void destroy() {
        endpointListeners.clear();
        clientListeners.clear();
    }

    /** @return the endpoint listener of that name, or null */
    public synchronized ServiceEndpointListener getServiceEndpointListener(String ref) {
        return (ServiceEndpointListener) endpointListeners.get(ref);
    }

    /** @return the client listener of that name, or null */
    public synchronized Object getServiceClientListener(String ref) {
        return clientListeners.get(ref);
    }

    /** Creates the listener of a <code>&lt;listener&gt;</code> entry. */
    public void addListener(Configurable entry) {
        ListenerConfig config = (ListenerConfig) entry.narrow(ListenerConfig.class);
        try {
            ClassSpace space = ClassSpaceHelper.getClassSpace(config.getClassSpace(), entry.getReferenceLocation());
            if (space == null) {
                space = ClassSpaceHelper.getWaspClassSpace();
            }
            Object listener = space.createInstance(Object.class, config.getClassName());
            synchronized (this) {
                (listener instanceof ServiceEndpointListener ? endpointListeners : clientListeners).put(entry.getName(), listener);
            }
        } catch (Exception e) {
            log.error("Cannot create listener " + entry.getName(), e);
        }
    }

    public synchronized void removeServiceEndpointListener(String name) {
        endpointListeners.remove(name);
    }

    public synchronized void removeServiceClientListener(String name) {
        clientListeners.remove(name);
    }
}
