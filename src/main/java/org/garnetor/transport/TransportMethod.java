package org.garnetor.transport;

/**
 * HTTP-like request method (type-safe enum, compared with ==); <code>toString()</code> is the
 * HTTP method name.
 */
public class TransportMethod {
    public static final TransportMethod POST = new TransportMethod("POST");

    public static final TransportMethod GET = new TransportMethod("GET");

    private final String name;

    private TransportMethod(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
