package org.ixretia.wasp.webservice;

/**
 * Runtime publish/unpublish/lookup of endpoints.
 */
public class Registry {
    public static void publish(ServiceEndpoint endpoint) throws PublishException {
        throw new UnsupportedOperationException();
    }

    public static void unpublish(ServiceEndpoint endpoint) throws PublishException {
        throw new UnsupportedOperationException();
    }

    public static void unpublish(String path, String version) throws PublishException {
        throw new UnsupportedOperationException();
    }

    public static ServiceEndpoint getServiceEndpoint(String path) {
        throw new UnsupportedOperationException();
    }
}
