package com.ixretia.wasp.webservice;

import com.garnetor.wasp.server.SOAPMessageContextImpl;
import com.ixretia.wasp.async.AsyncCallbackService;
import com.ixretia.wasp.async.AsyncConversationImpl;
import com.ixretia.wasp.async.AsyncRuntimeManager;
import com.ixretia.wasp.async.MessageQueue;
import com.ixretia.wasp.client.XMLInvocationHelperImpl;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.rpc.Stub;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.TransportStartException;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.client.XMLInvocationException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientContext;

/**
 * Client of one remote service. Sends SOAP requests synchronously (<code>call</code>) or
 * asynchronously (<code>callAsync</code>: through <code>AsyncRuntimeManager</code>; with an async
 * transport set, the response comes to the client's callback endpoint, which the client owns and
 * publishes through <code>AsyncRuntimeManager.publishAsyncService</code>). Each call takes a copy
 * of the call context (over the client context data) and clears the call context's own entries.
 */
public class ServiceClientImpl extends ServiceClient {
    private String serviceURL;
    private String wsdlLocation;
    private String asyncTransport;
    private final Map clientData = Collections.synchronizedMap(new HashMap());
    private final ServiceClientContext context = new ServiceClientContext() {
        public Map getContextData() {
            return clientData;
        }
    };
    private final CallContextImpl callContext = new CallContextImpl(clientData);
    private final AsyncCallbackService.Frontend asyncService = new AsyncCallbackService.Frontend(this);
    /** orders the setup and copy of the call context of concurrent calls */
    private final Object callLock = new Object();
    private AsyncCallbackService callbackService;
    private String asyncEndpointPath;

    /** @param template the client whose settings the new one takes, or null */
    public ServiceClientImpl(ServiceClient template) {
        if (template instanceof ServiceClientImpl) {
            ServiceClientImpl t = (ServiceClientImpl) template;
            serviceURL = t.serviceURL;
            wsdlLocation = t.wsdlLocation;
            asyncTransport = t.asyncTransport;
            clientData.putAll(t.clientData);
        }
    }

    /** Publishes the callback endpoint of this client (once, until unpublished). */
    public synchronized AsyncCallbackService publishAsyncEndpoint(boolean registerTransport)
        throws PublishException, LookupException, TransportStartException, MalformedURLException, WaspInternalException {
        if (callbackService == null) {
            AsyncCallbackService s = new AsyncCallbackService(asyncService);
            asyncEndpointPath = AsyncRuntimeManager.getInstance().publishAsyncService(s, this, null, registerTransport).getPath();
            callbackService = s;
        }
        return callbackService;
    }

    public synchronized String getAsyncEndpointPath() {
        return asyncEndpointPath;
    }

    /** @return false when no callback endpoint was published */
    public synchronized boolean unpublishAsyncEndpoint() throws PublishException {
        if (callbackService == null)
            return false;
        AsyncCallbackService s = callbackService;
        callbackService = null;
        asyncEndpointPath = null;
        AsyncRuntimeManager.getInstance().unpublishService(s, this);
        return true;
    }

    public AsyncCallbackService.Frontend getAsyncService() {
        return asyncService;
    }

    /** @return null: clients have no interceptor chain of their own */
    public String getInterceptorsID() {
        return null;
    }

    public ServiceClientContext getContext() {
        return context;
    }

    public CallContext getCallContext() {
        return callContext;
    }

    public String getAsyncTransport() {
        return asyncTransport;
    }

    public void setAsyncTransport(String scheme) {
        asyncTransport = scheme;
    }

    public synchronized String getServiceURL() throws LookupException {
        if (serviceURL == null && wsdlLocation != null)
            serviceURL = lookupAddress(wsdlLocation);
        if (serviceURL == null)
            throw new LookupException("No service URL" + (wsdlLocation == null ? "" : " in " + wsdlLocation));
        return serviceURL;
    }

    public synchronized void setServiceURL(String url) {
        serviceURL = url;
    }

    public String getWSDLLocation() {
        return wsdlLocation;
    }

    public synchronized void setWSDLLocation(String location) {
        wsdlLocation = location;
    }

    /**
     * Sends the request and waits for the response (the client handler chain runs on both).
     * @return the response, or null when the service accepted the request without one (202)
     */
    public SOAPMessage call(SOAPMessage request) throws LookupException, XMLInvocationException {
        MessageQueue.MessageHolder holder;
        synchronized (callLock) {
            holder = newHolder(request, null);
        }
        return XMLInvocationHelperImpl.sendReceiveMsg(holder);
    }

    /**
     * Sends the request asynchronously.
     * @param timeout milliseconds to wait for the response, 0 = no limit
     * @param keepID when not null, the conversation is kept under this id (reloaded by
     * <code>AsyncRuntimeManager.load(keepID, client)</code> after a restart)
     * @return the conversation, which receives the response
     */
    public AsyncConversationImpl callAsync(SOAPMessage request, long timeout, String keepID) throws LookupException {
        AsyncConversationImpl async = new AsyncConversationImpl(this, timeout);
        MessageQueue.MessageHolder holder;
        synchronized (callLock) {
            AsyncRuntimeManager.setup(async);
            holder = newHolder(request, async);
        }
        if (keepID != null) {
            async.setID(keepID);
            AsyncRuntimeManager.getInstance().registerAsyncConversation(async);
        }
        AsyncRuntimeManager.submitMsg(holder);
        return async;
    }

    /** A queued request with a copy of the call context, which then starts empty again. */
    private MessageQueue.MessageHolder newHolder(SOAPMessage request, AsyncConversationImpl async) throws LookupException {
        SOAPMessageContextImpl msg = new SOAPMessageContextImpl(request);
        msg.setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, getServiceURL());
        if (async != null)
            msg.setProperty("runtime.invocation.async.asyncresult", async);
        CallContextImpl copy = new CallContextImpl(clientData);
        copy.getContextData().putAll(callContext.getContextData());
        callContext.endCall();
        callContext.beginCall();
        MessageQueue.MessageHolder holder = new MessageQueue.MessageHolder();
        holder.msg = msg;
        holder.currentSaver = new CurrentImpl.ThreadLocals();
        holder.currentSaver.callContext = copy;
        return holder;
    }

    /** @return the address of the first SOAP port of the WSDL */
    private static String lookupAddress(String location) throws LookupException {
        try {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            Definition d = reader.readWSDL(location);
            for (Iterator s = d.getServices().values().iterator(); s.hasNext();) {
                for (Iterator p = ((Service) s.next()).getPorts().values().iterator(); p.hasNext();) {
                    for (Iterator e = ((Port) p.next()).getExtensibilityElements().iterator(); e.hasNext();) {
                        Object a = e.next();
                        if (a instanceof SOAP12Address)
                            return ((SOAP12Address) a).getLocationURI();
                        if (a instanceof SOAPAddress)
                            return ((SOAPAddress) a).getLocationURI();
                    }
                }
            }
            return null;
        } catch (Exception e) {
            LookupException l = new LookupException("Cannot read WSDL " + location + ": " + e);
            l.initCause(e);
            throw l;
        }
    }
}
