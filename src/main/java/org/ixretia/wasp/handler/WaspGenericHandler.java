package org.ixretia.wasp.handler;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

import org.ixretia.wasp.webservice.Current;

/**
 * Base JAX-RPC handler that maps handleRequest/handleResponse (and faults) to
 * handleInput/handleOutput according to the side: on the server the request is input and the
 * response output, on the client (message context property <code>CLIENT_SIDE</code> set, as
 * the client chain does) the other way round. A fault is input while a received fault is
 * processed (<code>Current.getProcessingType() == 1</code>), else output.
 */
public abstract class WaspGenericHandler extends javax.xml.rpc.handler.GenericHandler {
    /** Message context property (Boolean.TRUE) marking a client-side handler chain run */
    public static final String CLIENT_SIDE = "wasp.handler.client";

    private HandlerInfo info;

    public WaspGenericHandler() {
    }

    /** Keeps the handler info (its headers are <code>getHeaders()</code>). */
    public void init(HandlerInfo config) {
        info = config;
    }

    public boolean handleRequest(MessageContext context) {
        return isClient(context) ? handleOutput(context) : handleInput(context);
    }

    public boolean handleResponse(MessageContext context) {
        return isClient(context) ? handleInput(context) : handleOutput(context);
    }

    public boolean handleFault(MessageContext context) {
        return Current.getProcessingType() == 1 ? handleInput(context) : handleOutput(context);
    }

    /** Processes a received message; true = go on. */
    public boolean handleInput(MessageContext context) {
        return true;
    }

    /** Processes a message being sent; true = go on. */
    public boolean handleOutput(MessageContext context) {
        return true;
    }

    /** @return the headers of the handler info given to <code>init</code> */
    public QName[] getHeaders() {
        return info != null ? info.getHeaders() : new QName[0];
    }

    private static boolean isClient(MessageContext context) {
        return Boolean.TRUE.equals(context.getProperty(CLIENT_SIDE));
    }
}
