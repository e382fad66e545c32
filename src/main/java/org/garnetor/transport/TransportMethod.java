package org.garnetor.transport;

/**
 * HTTP-like request method.
 */
public class TransportMethod {
    public static final TransportMethod POST = new TransportMethod();

    public static final TransportMethod GET = new TransportMethod();
}
