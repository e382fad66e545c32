package org.ixretia.wasp.handler;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.MessageContext;

/**
 * Base JAX-RPC handler that maps handleRequest/handleResponse (and faults) to
 * handleInput/handleOutput according to the side (client: request = output; server: request =
 * input).
 */
public abstract class WaspGenericHandler extends javax.xml.rpc.handler.GenericHandler {
    public WaspGenericHandler() {
        throw new UnsupportedOperationException();
    }

    public boolean handleInput(MessageContext context) {
        throw new UnsupportedOperationException();
    }

    public boolean handleOutput(MessageContext context) {
        throw new UnsupportedOperationException();
    }

    public QName[] getHeaders() {
        throw new UnsupportedOperationException();
    }
}
