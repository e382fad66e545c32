package org.ixretia.wasp.webservice;

import org.garnetor.wasp.Context;

import com.ixretia.wasp.webservice.RegistryImpl;

/**
 * Runtime publish/unpublish/lookup of endpoints: static facade over the registry registered in
 * Context as "org.ixretia.wasp.webservice.IRegistry" (the service manager, a
 * <code>RegistryImpl</code>).
 */
public class Registry {
    private static RegistryImpl get() {
        return (RegistryImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
    }

    /** Publishes the endpoint at its path (and version). */
    public static void publish(ServiceEndpoint endpoint) throws PublishException {
        get().publish(endpoint);
    }

    /** Unpublishes the endpoint. */
    public static void unpublish(ServiceEndpoint endpoint) throws PublishException {
        get().unpublish(endpoint);
    }

    /**
     * Unpublishes the endpoint of a binding name or path (the served one, or the given
     * version).
     */
    public static void unpublish(String path, String version) throws PublishException {
        get().unpublish(path, version);
    }

    /** @return the endpoint serving <code>path</code>, or null */
    public static ServiceEndpoint getServiceEndpoint(String path) {
        return get().getServiceEndpoint(path);
    }
}
