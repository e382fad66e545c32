package org.garnetor.transport.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;

/**
 * A transport URL; opens client connections.
 */
public class Endpoint {
    public Endpoint(String url) throws MalformedURLException {
        throw new UnsupportedOperationException();
    }

    public String getHost() {
        throw new UnsupportedOperationException();
    }

    public void setHost(String host) {
        throw new UnsupportedOperationException();
    }

    public String getScheme() {
        throw new UnsupportedOperationException();
    }

    public String getPath() {
        throw new UnsupportedOperationException();
    }

    public String toExternalForm() {
        throw new UnsupportedOperationException();
    }

    public Connection newConnection(TransportMethod method, Map callContextData) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean equals(Object other) {
        throw new UnsupportedOperationException();
    }
}
