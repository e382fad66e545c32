package org.garnetor.transport;

import java.util.Collection;

/**
 * Request URI of a connection, with parsed query parameters.
 */
public class URI {
    public String getPath() {
        throw new UnsupportedOperationException();
    }

    public String getParameter(String name) {
        throw new UnsupportedOperationException();
    }

    public Collection getParameterNames() {
        throw new UnsupportedOperationException();
    }

    public String toExternalForm() {
        throw new UnsupportedOperationException();
    }
}
