/*
 * Connects raw web services to a transport connection. startRequest resolves the effective policy
 * for the connection's URI, stores it and the address in the call context, and runs the endpoint's
 * transport interceptor chain. dispatch passes the connection to the RawService held in the
 * endpoint's registry. startReply, startFault and prepareReply use WS-Addressing headers found
 * under "addressing.input" either to answer on the request channel or to open a new outbound POST
 * connection. endCall closes what those steps left open. The call context data map is the shared
 * state between calls, so endCall relies on the client connection stored earlier by the reply or
 * fault step.
 */
package com.garnetor.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.server.AdaptorTemplate;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptorChain;
import org.garnetor.wasp.server.WSRegistry;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.RawService;

/**
 * @see RawAdaptor
 */
public class RawAdaptorImpl implements RawAdaptor {
    /**
     * Names the debug category used for logging. The string is the interface name, not this
     * class's name.
     */
    private static final String className = "com.garnetor.wasp.server.adaptor.RawAdaptor";

    /**
     * A reply address equal to this means there is no separate destination, so the response stays
     * on the request channel.
     */
    public static final String VALUE_ANONYMOUS = "http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous";

    /**
     * Call context key under which prepareOutputConnection stores the outbound connection, so that
     * endCall can later close that connection's input message.
     */
    private final static String CLIENT_CONNECTION = "wasp.client.connection";

    private static final Category dbg = Category.getCategory(className);

    /** TransportInterceptor repository */
    private InterceptorRepositoryImpl interceptorRepository;

    /**
     * Looked up once in the constructor and used by startRequest for every request.
     */
    private IPolicyManager policyManager;

    /**
     * Default Constructor
     */
    public RawAdaptorImpl() {
        /* lookup the policy manager */
        this.policyManager = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
        // Both lookups run once per instance. An object of another type makes the cast, and with
        // it the constructor, throw ClassCastException.
        this.interceptorRepository = (InterceptorRepositoryImpl) Context.getInstance(
                "com.garnetor.wasp.interceptor.InterceptorRepository");
    }

    /** @see RawAdaptor#init */
    public void init(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint) {
    }

    /** @see RawAdaptor#startRequest */
    public void startRequest(CurrentImpl.ThreadLocals threadLocals,
        ServiceEndpointImpl serviceEndpoint, Connection connection) throws
        StopProcessingException, RawAdaptorException {

        try {
            /*  get the effective policy for the address of the connection */
            String address = connection.getURI().toExternalForm();
            // The policy is resolved from the connection's full external URI, wrapped as an
            // endpoint reference.
            EffectivePolicy policy = policyManager.getEffectivePolicy(new
                EndpointReference(address));
            Map callContextData = threadLocals.callContext.getContextData();
            // Both values go into the per-call context so that later processing of the same call
            // can read them.
            callContextData.put("policy.input", policy);
            callContextData.put("endpoint.reference.address", address);

            // Run interceptors before processing
            processInterceptors(serviceEndpoint, connection);
        } catch (IOException e) {
            // Transport I/O failures are wrapped, so callers deal with a single checked adaptor
            // exception.
            throw new RawAdaptorException(e);
        } catch (StopProcessingException e) {
            // An interceptor's request to stop is rethrown unchanged, so the caller can tell it
            // apart from a failure, which the next clause would wrap.
            throw e;
        } catch (Throwable e) {
            throw new RawAdaptorException(e);
        }
    }

    /** @see RawAdaptor#prepareReply */
    public void prepareReply(CurrentImpl.ThreadLocals threadLocals, Connection connection,
        String multipartType) {
        // Multipart replies are left alone and the method does nothing for them.
        if (multipartType!=null) return;
        Map callContextData = threadLocals.callContext.getContextData();
        AddressingHeaders inAddr = (AddressingHeaders) callContextData.get(
            "addressing.input");
        if (inAddr != null) {
            // The reply destination is ReplyTo, falling back to From and then to FaultTo.
            EndpointReference replyToEPR = inAddr.replyTo != null ? inAddr.replyTo :
                inAddr.from != null ? inAddr.from : inAddr.faultTo;
            String replyTo = replyToEPR != null ? replyToEPR.getAddress() : null;
            // An anonymous address is treated as having no reply address, so the normal reply path
            // is kept.
            if (VALUE_ANONYMOUS.equals(replyTo))
                replyTo = null;

            try {
                // When the reply goes to another endpoint, the request channel is answered at once
                // with 202 and closed. The client is not kept waiting, and the result travels
                // separately.
                if (replyTo != null) {
                    OutputMessage outputMessage = connection.getOutputMessage();
                    if (outputMessage != null) {
                        // Set status code
                        outputMessage.setStatusCode(202);

                        // Set one-way coupling flag
                        AdaptorTemplate.OutputMessageCloser closer = (AdaptorTemplate.OutputMessageCloser)
                            callContextData.get("output.message.closer");
                        // The closer is optional. When present, it is marked as one-way or
                        // coupling before the message is closed.
                        if (closer != null)
                        {
                            closer.setOnewayOrCoupling(true);
                        }

                        // Close message
                        outputMessage.close();
                    }
                }
            } catch (Exception e) {
                // Failures here are only logged, so preparing the reply never fails the call.
                dbg.warn("Error closing request-channel output message: ", e);
            }
        }
    }

    /**
     * Prepares connection for the client.
     *
     * @param serviceEndpoint service endpoint
     * @param connection      original incomming server connection, used for coupling if reponse needs to be delivered via that one
     * @param callContextData call context data
     * @return output connection to the client
     * @throws MalformedURLException thrown when the address of client is malformed
     * @throws IOException           thrown when connecting to the client is not possible
     */
    private Connection prepareOutputConnection(ServiceEndpointImpl serviceEndpoint,
        Connection connection, Map callContextData) throws
        MalformedURLException, IOException {
        Connection c;
        AddressingHeaders inAddr = (AddressingHeaders) callContextData.get(
            "addressing.input");
        if (inAddr != null) {
            // Identify where to send the result - use the "connection.to" property
            // if present, otherwise use addressing header information in the following
            // order:
            //   ReplyTo, From, FaultTo
            EndpointReference replyToEPR = null;
            // An explicit "connection.to" value overrides the fallback order: 1 is From, 2 is
            // ReplyTo, 3 is FaultTo. Any other number leaves the reference null. For example, 3
            // with no FaultTo header gives a null reference, and the original connection is
            // returned.
            Integer connectionTo = (Integer) callContextData.get(
                "connection.to");
            if (connectionTo != null) {
                int conTo = connectionTo.intValue();
                switch (conTo) {
                    case 1:
                        replyToEPR = inAddr.from;
                        break;
                    case 2:
                        replyToEPR = inAddr.replyTo;
                        break;
                    case 3:
                        replyToEPR = inAddr.faultTo;
                        break;
                    default:
                        break;
                }
            } else
                replyToEPR = (inAddr.replyTo != null) ? inAddr.replyTo : ((
                    inAddr.from != null) ? inAddr.from : inAddr.faultTo);
            String reversePath = replyToEPR != null ? replyToEPR.getAddress() : null;
            // Null, empty or anonymous addresses skip the outbound connection, and the method
            // falls through to return the original connection.
            if (reversePath != null && !"".equals(reversePath) && !
                VALUE_ANONYMOUS.equals(reversePath)) {
                try {
                    Endpoint e = new Endpoint(reversePath);
                    // The new POST connection receives the call context data. It is then stored
                    // under CLIENT_CONNECTION for endCall.
                    c = e.newConnection(TransportMethod.POST, callContextData);
                    callContextData.put(CLIENT_CONNECTION, c);
                } catch (MalformedURLException e) {
                    // MalformedURLException is a subclass of IOException, so it has to be caught
                    // first. That lets it be rethrown without the debug log.
                    throw e;
                } catch (IOException e) {
                    dbg.debug("Error when preparing output connection", e);
                    throw e;
                }

                try {
                    // Interceptors also run on the outbound connection. A stop request here is
                    // only logged, and the connection is still used.
                    processInterceptors(serviceEndpoint, c);
                } catch (StopProcessingException e) {
                    dbg.warn(e);
                }

                // Close the request-channel output message
                try {
                    // Answers the original request with 202 and closes it, because the real
                    // response now goes to the outbound connection.
                    if (connection != null) {
                        OutputMessage outputMessage = connection.getOutputMessage();
                        if (outputMessage != null) {
                            // Set status code
                            outputMessage.setStatusCode(202);

                            // Close message
                            outputMessage.close();
                        }
                    }
                } catch (Throwable e) {
                    dbg.warn("Error closing request-channel output message: ", e);
                }

                if (connection == null)
                    return c;
                else {
                    // The caller gets the original connection object back, but its output message
                    // now writes to the new destination. endCall later closes it through that same
                    // object.
                    connection.setOutputMessage(c.getOutputMessage());
                    return connection;
                }
            }
        }
        // Reached when there are no addressing headers or no usable reply address. The reply then
        // goes on the incoming connection unchanged.
        return connection;
    }

    /** @see RawAdaptor#startReply */
    public Connection startReply(CurrentImpl.ThreadLocals threadLocals,
        ServiceEndpointImpl serviceEndpoint,
        Connection connection, Integer statusCode) throws RawAdaptorException {
        try {
            CallContext context = threadLocals.callContext;
            Map contextData = context.getContextData();
            // A one-way status skips preparing the output connection, so no outbound connection is
            // opened for it.
            boolean isOneWay = statusCode != null && statusCode.equals(AdaptorTemplate.
                SC_ONE_WAY);
            if (!isOneWay) {
                connection = prepareOutputConnection(serviceEndpoint, connection,
                    contextData);
            }
            if (connection == null) {
                throw new RuntimeException("No connection to client");
            }
            // a one-way call needs no response if the transport has no output message
            if (connection.getOutputMessage() == null && isOneWay) {
                return connection;
            }
            if (connection.getOutputMessage() == null) {
                throw new RuntimeException(
                    "Transport does not support sending responses");
            }

            int sc;
            // check if there is something set by the client in context
            Integer ccStatusCode = (Integer) contextData.
                remove("transport.StatusCode");
            // A status code the client put in the context wins over the argument, and the remove
            // stops it from being reused. For example, a context value of 201 with an argument of
            // 200 gives 201. With neither present, the default is 200.
            if (ccStatusCode != null) {
                sc = ccStatusCode.intValue();
            } else if (statusCode != null) {
                sc = statusCode.intValue();
            } else {
                sc = 200;
            }
            OutputMessage outmsg = connection.getOutputMessage();
            outmsg.setStatusCode(sc);
            return connection;
        } catch (Throwable e) {
            // Every failure is wrapped, including the runtime "no connection" and "no output
            // message" errors thrown above.
            throw new RawAdaptorException(e);
        }
    }

    /** @see RawAdaptor#startFault */
    public void startFault(CurrentImpl.ThreadLocals threadLocals,
        ServiceEndpointImpl serviceEndpoint,
        Connection connection, Integer statusCode) {

        try {
            CallContext context = threadLocals.callContext;
            Map contextData = context.getContextData();
            // Unlike startReply, a fault always goes through output preparation, so faults follow
            // the addressing headers as well.
            connection = prepareOutputConnection(serviceEndpoint, connection,
                contextData);

            if (connection == null) {
                throw new RuntimeException("No connection to client");
            }

            if (connection.getOutputMessage() == null) {
                throw new RuntimeException("Transport does not support sending responses");
            }

            int sc;
            // Check if there is something set by the client in context
            Integer ccStatusCode = (Integer) contextData.
                remove("transport.StatusCode");
            if (ccStatusCode != null) {
                sc = ccStatusCode.intValue();
            } else if (statusCode != null) {
                sc = statusCode.intValue();
            } else {
                // Without a context or argument status, a fault defaults to 500.
                sc = 500;
            }

            OutputMessage outmsg = connection.getOutputMessage();
            outmsg.setStatusCode(sc);
        } catch (Throwable e) {
            // The method declares no checked exceptions, so every failure leaves as an unchecked
            // wrapper.
            throw new RuntimeWrappedException(e);
        }
    }

    /** @see RawAdaptor#dispatch */
    public void dispatch(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl serviceEndpoint, Connection connection) throws RawAdaptorException {
        try {
            WSRegistry registry = (WSRegistry) threadLocals.serviceEndpointContext.getContextData().get("core.ws_registry");
            RawService service = null;

            try {
              // The service is fetched with a null key, and the result has to implement
              // RawService.
              service = (RawService) registry.getService(null);
            } catch (ClassCastException e) {
              // A wrong service type is logged and reported as an adaptor exception that keeps the
              // original cast error as its cause.
              dbg.error("Invalid service type supplied, this adaptor requires service implementation derived from the 'org.ixretia.wasp.webservice.RawService' interface");
              throw new RawAdaptorException(new RuntimeWrappedException("Invalid type of service encountered", e));
            }
            
            try {
              service.process(connection);
            } catch(Throwable e) {
                // Anything the service throws is wrapped in RawServiceException, which the outer
                // handlers then pass on or wrap.
                throw new RawServiceException(e);
            }

        } catch (RawAdaptorException e) {
            // Adaptor exceptions that are already built, such as the invalid-type case, pass
            // through without being wrapped again.
            throw e;
        } catch(Throwable e) {
            throw new RawAdaptorException(e);
        }
    }

    /** @see RawAdaptor#endCall */
    public void endCall(CurrentImpl.ThreadLocals threadLocals,
        ServiceEndpointImpl serviceEndpoint,
        Connection connection) {

        try {
            // This may be the outbound output message that prepareOutputConnection swapped into
            // this connection.
            OutputMessage outmsg = connection.getOutputMessage();
            if (outmsg != null) {
                outmsg.close();
                connection.setOutputMessage(null); // Ensure that outmsg is not closed again!
            }

            Map cData = threadLocals.callContext.getContextData();
            Connection cConnection = (Connection) cData.get(CLIENT_CONNECTION);
            // The outbound client connection may hold a response input message from the reply
            // destination. That message is closed and cleared so it is released only once.
            if (cConnection != null && cConnection.getInputMessage() != null) {
                cConnection.getInputMessage().close();
                cConnection.setInputMessage(null); // Ensure that input message is not closed again
            }
        } catch(Throwable e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /** @see RawAdaptor#destroy */
    public void destroy() {
    }

    /**
     * Processes the interceptors for the given endpoint and entry point
     * @param serviceEndpoint     the service endpoint implementation
     * @param connection          entry point for the input message
     */
    private void processInterceptors(ServiceEndpointImpl serviceEndpoint,
        Connection connection) throws IOException, StopProcessingException {
        // Apply distribution information
        String serviceTIs = serviceEndpoint.getInterceptorsID();
        // Endpoints without an interceptors ID skip interception entirely.
        if (serviceTIs != null) {
            // Now get hold of chains for specified profile
            TransportInterceptorChain iChain = (TransportInterceptorChain)
                interceptorRepository.getChain(serviceTIs);
            // An ID with no matching chain in the repository is also skipped without error.
            if (iChain != null) {
                iChain.intercept(connection);
            }
        }
    }

}
