package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.garnetor.soap.UnsupportedMediaTypeException;
import com.garnetor.util.Pool;
import com.garnetor.wasp.server.adaptor.RawAdaptor;
import com.garnetor.wasp.server.adaptor.RawAdaptorImpl;
import com.garnetor.wasp.server.config.AdaptorTemplateConfig;
import com.garnetor.xml.Element2Tokenizer;
import com.ixretia.wasp.rpc.handler.HandlerChainImpl;
import com.ixretia.wasp.server.adaptor.JavaInvoker;
import com.ixretia.wasp.webservice.CallContextImpl;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.messaging.OnewayListener;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.WSContext;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.webservice.RawService;
import org.w3c.dom.Element;

/**
 * Runs one call of an endpoint with <code>RawAdaptorImpl</code> as the transport-level adaptor:
 * <code>startRequest</code> (input policy, transport interceptors; a
 * <code>StopProcessingException</code> ends the call), then by the kind of implementation:
 * a <code>RawService</code> gets <code>startReply</code> and <code>dispatch</code> (its
 * <code>process(connection)</code> writes the reply); anything else is a SOAP service: the request is read into a
 * <code>WaspInternalSOAPMessage</code> (an unsupported content type propagates as
 * <code>UnsupportedMediaTypeException</code>, answered 415 by the service manager), the request
 * handler chain runs (a handler that stops or fails it skips the service), <code>prepareReply</code>,
 * then an <code>OnewayListener</code> gets
 * <code>onMessage</code> (reply 202), or a pooled <code>JavaInvoker</code> runs
 * <code>beginInvoke</code>/<code>endInvoke</code> on the first Body child; the response (or the
 * fault: <code>JavaInvoker.startFault</code>, else a generic SOAP fault) goes through the
 * response handler chain and is written after <code>startReply</code> (<code>startFault</code>);
 * finally <code>endCall</code>. The endpoint's ServiceMediators run around the service. A call
 * that fails otherwise (a raw service's exception, an interceptor's IOException) gets
 * <code>startFault</code> (status 500, or the call context's "transport.StatusCode") and the
 * stack trace as text/plain.
 * During the call <code>CurrentImpl</code> holds the call state, and the Context thread-locals
 * "threadlocal:WSContext" and "threadlocal:WebServiceContext" the endpoint's and instance's
 * older-API contexts.
 */
public class AdaptorTemplate {
    public static final Integer SC_ONE_WAY = new Integer(202);

    private static final Category log = Category.getCategory("com.garnetor.wasp.server.AdaptorTemplate");

    /** Call-context key of the call's server handler chain */
    private static final String HANDLER_CHAIN = "jaxrpc.handler.chain";

    private RawAdaptor rawAdaptor;
    private Pool javaInvokers;

    public AdaptorTemplate() {
    }

    public void init(AdaptorTemplateConfig config) {
        rawAdaptor = new RawAdaptorImpl();
        javaInvokers = new Pool() {
            protected Object create() {
                return new JavaInvoker();
            }
        };
    }

    public void destroy() {
        if (rawAdaptor != null) {
            rawAdaptor.destroy();
        }
    }

    /** Runs one request of the transport on the connector's endpoint. */
    void dispatch(ServiceConnector connector, Connection connection) throws Exception {
        ServiceEndpointImpl endpoint = (ServiceEndpointImpl) connector.getServiceEndpoint();
        CurrentImpl.ThreadLocals tl = newThreadLocals(endpoint);
        OutputMessageCloser closer = new OutputMessageCloser(connection.getOutputMessage());
        tl.callContext.getContextData().put("output.message.closer", closer);
        Object[] previous = enter(connector, tl);
        boolean endCall = true;
        try {
            rawAdaptor.init(tl, endpoint);
            rawAdaptor.startRequest(tl, endpoint, connection);
            if (endpoint.getServiceInstance().getImplementationObject() instanceof RawService) {
                dispatchRaw(tl, endpoint, connection);
            } else {
                dispatchSOAP(tl, endpoint, connection);
            }
        } catch (StopProcessingException e) {
            log.debug("Request to " + endpoint.getPath() + " stopped by an interceptor: " + e.getMessage());
        } catch (UnsupportedMediaTypeException e) {
            // the service manager answers 415 on the still open output
            endCall = false;
            throw e;
        } catch (Exception e) {
            fail(tl, endpoint, connection, e);
        } finally {
            try {
                if (endCall) {
                    rawAdaptor.endCall(tl, endpoint, connection);
                    closer.close();
                }
            } finally {
                leave(previous);
            }
        }
    }

    /**
     * Runs one SOAP request handed over in process.
     * @return the context with the response or fault, or null for a one-way call
     */
    SOAPMessageContext dispatch(ServiceConnector connector, SOAPMessageContext context) throws Exception {
        ServiceEndpointImpl endpoint = (ServiceEndpointImpl) connector.getServiceEndpoint();
        CurrentImpl.ThreadLocals tl = newThreadLocals(endpoint);
        Object[] previous = enter(connector, tl);
        try {
            int result = handleRequest(tl, endpoint, context);
            if (result < 0) {
                result = invoke(tl, endpoint, context);
            }
            if (result == 0) {
                return null;
            }
            if (result == 1) {
                handleResponse(tl, endpoint, context);
            } else {
                handleFault(tl, endpoint, context);
            }
            return context;
        } finally {
            leave(previous);
        }
    }

    private static CurrentImpl.ThreadLocals newThreadLocals(ServiceEndpointImpl endpoint) {
        CurrentImpl.ThreadLocals tl = new CurrentImpl.ThreadLocals();
        tl.serviceEndpointContext = endpoint.getContext();
        tl.serviceInstanceContext = endpoint.getServiceInstance().getContext();
        tl.callContext = new CallContextImpl(tl.serviceEndpointContext.getContextData());
        return tl;
    }

    /** Enters the call state; returns what <code>leave</code> restores. */
    private static Object[] enter(ServiceConnector connector, CurrentImpl.ThreadLocals tl) {
        ServiceEndpointImpl endpoint = (ServiceEndpointImpl) connector.getServiceEndpoint();
        ServiceInstanceImpl instance = connector.getService();
        return new Object[] {
            CurrentImpl.enter(tl),
            swap(WSContext.THREAD_LOCAL_KEY, connector.getManager().getWSContext(endpoint)),
            swap("threadlocal:WebServiceContext", connector.getManager().getWebServiceContext(instance.getName(), instance))
        };
    }

    private static void leave(Object[] previous) {
        CurrentImpl.leave((CurrentImpl.ThreadLocals) previous[0]);
        swap(WSContext.THREAD_LOCAL_KEY, previous[1]);
        swap("threadlocal:WebServiceContext", previous[2]);
    }

    /** Sets a Context thread-local (if registered), returning its previous value. */
    private static Object swap(String key, Object value) {
        if (!Context.isRegistered(key)) {
            return null;
        }
        ThreadLocal local = (ThreadLocal) Context.getInstance(key);
        Object old = local.get();
        local.set(value);
        return old;
    }

    private void dispatchRaw(final CurrentImpl.ThreadLocals tl, final ServiceEndpointImpl endpoint, Connection connection) throws Exception {
        final Connection reply = rawAdaptor.startReply(tl, endpoint, connection, null);
        runMediators(endpoint, new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                rawAdaptor.dispatch(tl, endpoint, reply);
                return null;
            }
        });
    }

    /** Answers a failed call: <code>startFault</code>, then the stack trace as text/plain. */
    private void fail(CurrentImpl.ThreadLocals tl, ServiceEndpointImpl endpoint, Connection connection, Exception e) {
        log.error("Call of " + endpoint.getPath() + " failed", e);
        try {
            rawAdaptor.startFault(tl, endpoint, connection, null);
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            OutputMessage out = connection.getOutputMessage();
            out.setContentType("text/plain; charset=utf-8");
            out.write(("Internal server error: \r\n" + trace).getBytes("UTF-8"));
        } catch (Exception e2) {
            log.warn("Cannot report the failure of " + endpoint.getPath(), e2);
        }
    }

    /** Runs the endpoint's ServiceMediators around <code>action</code>. */
    private static void runMediators(ServiceEndpointImpl endpoint, PrivilegedExceptionAction action) throws Exception {
        ServiceMediator[] mediators = endpoint.getMediatorsAsArray();
        if (mediators.length == 0) {
            action.run();
            return;
        }
        Iterator it = Arrays.asList(mediators).iterator();
        ((ServiceMediator) it.next()).invoke(action, endpoint.getPath(), null, null, it);
    }

    private void dispatchSOAP(CurrentImpl.ThreadLocals tl, ServiceEndpointImpl endpoint, Connection connection) throws Exception {
        InputMessage in = connection.getInputMessage();
        WaspInternalSOAPMessage request = WaspInternalSOAPMessage.readMessage(in, in.getContentType(), in.getStringHeader("SOAPAction"));
        SOAPMessageContextImpl context = new SOAPMessageContextImpl(request);
        int result = -1;
        try {
            if (request.getSOAPBody().hasFault()) {
                tl.processingType = 1;
            }
        } catch (SOAPException e) {
            // a malformed envelope: a Client fault naming the parser's error
            Throwable root = e;
            while (root.getCause() != null) {
                root = root.getCause();
            }
            context.setMessage(WaspInternalSOAPMessage.createMessage(request.getXMLProtocol()));
            addFault(context.getMessage(), new SOAPException("Malformed SOAP message: " + root.getMessage(), new SoapFaultException()));
            result = 2;
        }
        if (result < 0) {
            result = handleRequest(tl, endpoint, context);
            rawAdaptor.prepareReply(tl, connection, null);
            if (result < 0) {
                result = invoke(tl, endpoint, context);
            }
        }
        if (result == 0) {
            rawAdaptor.startReply(tl, endpoint, connection, SC_ONE_WAY);
        } else if (result == 1) {
            handleResponse(tl, endpoint, context);
            write(context.getMessage(), rawAdaptor.startReply(tl, endpoint, connection, null));
        } else {
            handleFault(tl, endpoint, context);
            rawAdaptor.startFault(tl, endpoint, connection, null);
            write(context.getMessage(), connection);
        }
    }

    /**
     * Calls the service on the request in the context; leaves the response (or fault) there.
     * @return 0 = one-way (no response), 1 = response, 2 = fault
     */
    private int invoke(CurrentImpl.ThreadLocals tl, ServiceEndpointImpl endpoint, SOAPMessageContext context) throws Exception {
        final WaspInternalSOAPMessage request = (WaspInternalSOAPMessage) context.getMessage();
        String protocol = request.getXMLProtocol();
        JavaInvoker invoker = null;
        try {
            Object implementation = endpoint.getServiceInstance().getImplementationObject();
            if (implementation instanceof OnewayListener) {
                final OnewayListener listener = (OnewayListener) implementation;
                runMediators(endpoint, new PrivilegedExceptionAction() {
                    public Object run() {
                        listener.onMessage(request);
                        return null;
                    }
                });
                return 0;
            }
            Element first = null;
            for (Iterator i = request.getSOAPBody().getChildElements(); first == null && i.hasNext();) {
                Object child = i.next();
                if (child instanceof Element) {
                    first = (Element) child;
                }
            }
            if (first == null) {
                throw new SOAPException("The request Body has no element");
            }
            // over the whole Body, on its first element: SOAP 1.1 multiRef elements follow it
            Element2Tokenizer body = new Element2Tokenizer(request.getSOAPBody());
            while (body.next() != Element2Tokenizer.START_TOKEN) {
            }
            invoker = (JavaInvoker) javaInvokers.get();
            boolean oneWay = invoker.beginInvoke(tl, context, endpoint, body);
            if (!oneWay) {
                context.setMessage(WaspInternalSOAPMessage.createMessage(protocol));
            }
            invoker.endInvoke(tl, context, javaInvokers);
            return oneWay ? 0 : 1;
        } catch (Exception e) {
            log.info("Call of " + endpoint.getPath() + " failed", e);
            context.setMessage(WaspInternalSOAPMessage.createMessage(protocol));
            if (invoker == null || !invoker.startFault(tl, context, endpoint, e, javaInvokers)) {
                addFault(context.getMessage(), e);
            }
            return 2;
        }
    }

    /** Writes a generic fault: Client/Sender for a SoapFaultException cause, else Server/Receiver. */
    private static void addFault(SOAPMessage message, Exception e) throws SOAPException {
        boolean soap12 = "soap12".equals(((WaspInternalSOAPMessage) message).getXMLProtocol());
        boolean client = e.getCause() instanceof SoapFaultException;
        QName code;
        if (soap12) {
            code = client ? SOAPConstants.SOAP_SENDER_FAULT : SOAPConstants.SOAP_RECEIVER_FAULT;
        } else {
            code = new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, client ? "Client" : "Server");
        }
        Throwable cause = e;
        while (!client && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String reason = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        SOAPBody body = message.getSOAPBody();
        body.removeContents();
        body.addFault(code, reason);
    }

    private static void write(SOAPMessage message, Connection connection) throws SOAPException, IOException {
        WaspInternalSOAPMessage m = (WaspInternalSOAPMessage) message;
        m.saveChanges();
        OutputMessage out = connection.getOutputMessage();
        out.setContentType(m.getContentType());
        m.writeTo(out);
    }

    /**
     * Call point of the server handler chains on the request: a new <code>HandlerChainImpl</code>
     * of "DefaultServerHandlers" and the endpoint's <code>getHandlersID()</code> chain (kept in the
     * call context for the response) runs <code>handleServerRequest</code>.
     * @return -1 to call the service, 1 when a handler stopped the chain (the context holds its
     * response), 2 when a handler failed (the context holds the fault)
     */
    private int handleRequest(CurrentImpl.ThreadLocals tl, ServiceEndpointImpl endpoint, SOAPMessageContext context) throws SOAPException {
        HandlerChainImpl chain = HandlerChainImpl.server(endpoint.getHandlersID());
        tl.callContext.getContextData().put(HANDLER_CHAIN, chain);
        String protocol = ((WaspInternalSOAPMessage) context.getMessage()).getXMLProtocol();
        try {
            return chain.handleServerRequest(context) ? -1 : 1;
        } catch (RuntimeException e) {
            log.info("A request handler of " + endpoint.getPath() + " failed", e);
            context.setMessage(WaspInternalSOAPMessage.createMessage(protocol));
            addFault(context.getMessage(), e);
            return 2;
        }
    }

    /** Call point of the server handler chains on the response (none ran on a malformed request). */
    private void handleResponse(CurrentImpl.ThreadLocals tl, ServiceEndpointImpl endpoint, SOAPMessageContext context) {
        HandlerChainImpl chain = (HandlerChainImpl) tl.callContext.getContextData().get(HANDLER_CHAIN);
        if (chain != null) {
            chain.handleResponse(context);
        }
    }

    /** Call point of the server handler chains on a fault. */
    private void handleFault(CurrentImpl.ThreadLocals tl, ServiceEndpointImpl endpoint, SOAPMessageContext context) {
        HandlerChainImpl chain = (HandlerChainImpl) tl.callContext.getContextData().get(HANDLER_CHAIN);
        if (chain != null) {
            chain.handleFault(context);
        }
    }

    /**
     * Closes the request-channel output at the end of the call, unless the adaptor has
     * answered it already (one-way or a reply sent elsewhere: <code>setOnewayOrCoupling(true)</code>).
     */
    public static class OutputMessageCloser {
        private final OutputMessage output;
        private boolean onewayOrCoupling;

        public OutputMessageCloser(OutputMessage output) {
            this.output = output;
        }

        public void setOnewayOrCoupling(boolean onewayOrCoupling) {
            this.onewayOrCoupling = onewayOrCoupling;
        }

        /** Closes the request-channel output if the reply has not gone elsewhere. */
        public void close() {
            if (onewayOrCoupling || output == null) {
                return;
            }
            try {
                output.close();
            } catch (IOException e) {
                log.debug("Cannot close the request-channel output", e);
            }
        }
    }
}
