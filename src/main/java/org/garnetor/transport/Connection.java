package org.garnetor.transport;

/**
 * One transport exchange (request + response side) on the server, or a client connection made by
 * <code>Endpoint.newConnection</code>.
 */
public interface Connection {
    public URI getURI();

    public OutputMessage getOutputMessage();

    public void setOutputMessage(OutputMessage message);

    public InputMessage getInputMessage();

    public void setInputMessage(InputMessage message);
}
