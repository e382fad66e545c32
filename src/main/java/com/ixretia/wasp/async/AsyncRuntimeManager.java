/*
 * Publishes and tracks the callback endpoints that receive asynchronous responses, counts how many
 * services use each server transport, and runs the worker threads that send queued messages and
 * clear idle endpoints. One lazily built instance holds maps from path and from callback service
 * to endpoint, and from scheme to transport and transport to user count. Static fields hold the
 * queue manager, the cleaning thread, the active job count and the closing flag. setup prepares a
 * conversation's client with a correlation ID, addressing headers, policy and timeout, while
 * submitMsg raises activeJobs and passes messages to MessageQManager, which feeds the MsgSenders
 * pool. State changes lower activeJobs again, and destroy waits for it to reach zero before
 * unpublishing every endpoint and saving the conversation registry.
 */
package com.ixretia.wasp.async;

import com.garnetor.debug.Category;
import com.garnetor.util.ThreadPool;
import com.ixretia.wasp.async.config.AsyncConfigHelper;
import com.ixretia.wasp.client.XMLInvocationHelperImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportStartException;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.client.XMLInvocationException;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Manager for async callback services.
 * Manager is responsible for registering/unregistering the transports used for asynchronous
 * responses and for publishing/unpublishing the callback endpoints.
 */

public class AsyncRuntimeManager {

    private static final Category log = Category.getCategory(AsyncRuntimeManager.class.getName());

    /**
     * Sequence number for generated callback paths, shared across the class and advanced only
     * inside generateUniquePath under the reversePathToAsyncEndpoint lock.
     */
    private static int asyncCount = 0;
    static public final String ASYNC_PREFIX = "/AsyncCallback_";
    private static AsyncRuntimeManager instance;

    /**
     * Number of published callback services using each transport; unpublishService stops the
     * transport once its count would fall to zero.
     */
    private Map transportToServiceCount = new HashMap(5, 0.75f);
    /**
     * Transports started by this manager, keyed by URL scheme; entries are added only by
     * registerTransport and removed only by unregisterTransport.
     */
    private Map schemeToTransport = new HashMap(3, 0.75f);
    private Map reversePathToAsyncEndpoint = new HashMap(5, 0.75f);
    private Map asyncServiceToAsyncEndpoint = new HashMap(5, 0.75f);
    private static AsyncConversationRegistry asyncRegistry;
    /**
     * Messages submitted but not yet finished; changed only under the instance lock, raised in
     * submitMsg and lowered in decreaseAsyncWaiters.
     */
    private static int activeJobs = 0;
    private static MessageQManager messageQmgr;
    private static AsyncConversationListener asyncListener = new AsyncConversationListener();
    /**
     * Set by destroy; once true, submitMsg drops new messages instead of queueing them.
     */
    private static boolean closing;
    private static CleaningThread cleaningThread;
 
    private IPolicyManager policyManager;

    private AsyncRuntimeManager() {
        // The policy manager is looked up by name from Context and is used only by setupPolicy.
        policyManager = (IPolicyManager)Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
    }

    private void init() {
        // The registry built here is replaced by whatever AsyncConfigHelper deserializes, so
        // conversations stored by an earlier destroy can be found by load.
        asyncRegistry = new AsyncConversationRegistry();
        asyncRegistry.load();
    }

    /**
     * The class lock makes concurrent first callers wait until both construction and init are
     * done, so only one instance and one registry are built.
     */
    synchronized public static AsyncRuntimeManager getInstance() {
        if (instance == null) {
            instance = new AsyncRuntimeManager();
            instance.init();
        }
        return instance;
    }

    private ServiceEndpoint createAsyncEndpoint(String asyncPath, AsyncCallbackService asyncService) {
        // A null path gets a generated unique one; a path that is already mapped returns the
        // existing endpoint unchanged, so publishing twice on one path reuses it.
        String path = asyncPath == null ? generateUniquePath() : asyncPath;

        ServiceEndpoint asyncEndpoint;
        synchronized (reversePathToAsyncEndpoint) {
            asyncEndpoint = (ServiceEndpoint)reversePathToAsyncEndpoint.get(path);
        }
        
        if (asyncEndpoint == null) {
            asyncEndpoint = ServiceEndpoint.create(path, asyncService);

            ((ServiceEndpointImpl)asyncEndpoint).setType(1);
        }
        return asyncEndpoint;
    }


    /**
     * Fills out the context of the async callback service endpoint and publishes it.
     * If requested, starts or reuses the transport for the async scheme and starts
     * the cleaning thread.
     */
    public ServiceEndpoint publishAsyncService(AsyncCallbackService asyncService, ServiceClient serviceClient, String path, boolean registerTransport)
        throws PublishException, LookupException, TransportStartException, MalformedURLException, WaspInternalException {
        ServiceEndpoint asyncEndpoint = createAsyncEndpoint(path, asyncService);

        Map contextData = asyncEndpoint.getContext().getContextData();
        contextData.put("serverbookmark.async.callback.service", Boolean.TRUE);
        contextData.put("async.client", serviceClient);
        // Copied after the two entries above, so client context data with the same keys overrides
        // them.
        contextData.putAll(serviceClient.getContext().getContextData());
        
        Registry.publish(asyncEndpoint);

        // Recorded only after publication succeeds; if Registry.publish throws, the endpoint never
        // enters the path or service maps.
        postPublish(asyncEndpoint, asyncService);

        if (registerTransport) {
            synchronized (this) {
                String schema = getAsyncTransport(serviceClient);

                Transport transport = getTransportForScheme(schema);

                // The first service on a scheme starts and registers its transport, leaving its
                // count at 1; each later service on that scheme adds one to the count.
                if (transport == null) {
                    startTransport(schema);
                } else {
                    increaseTransportCounter(transport); 
                }
                // Created at most once per manager and marked daemon, so it does not keep the JVM
                // running.
                if (cleaningThread == null) {
                    cleaningThread = new CleaningThread(this);
                    cleaningThread.setName("CleaningThread");
                    cleaningThread.setDaemon(true);
                    cleaningThread.start();
                } 
            }
        }            
        return asyncEndpoint;
    } 
  

    public static void destroy() {
        if (instance == null) 
            return;
        synchronized (instance) {
            // Set before the wait below, so no new message can raise activeJobs while destroy is
            // waiting for it to drain.
            closing = true;
            if (messageQmgr != null)
                messageQmgr.close();
            if (cleaningThread != null)
                cleaningThread.close();
            // Locks the Context class object, loaded on first use through classForName, while
            // polling.
            synchronized (contextClass == null ? (contextClass = classForName("org.garnetor.wasp.Context")) : contextClass) {
                try {
                    long startTime = System.currentTimeMillis();
                    int i = 1;
                    while (activeJobs > 0) {
                        long currentTime = System.currentTimeMillis();
                        (contextClass == null ? (contextClass = classForName("org.garnetor.wasp.Context")) : contextClass).wait(50);
                        // Waiting on the instance releases its lock, which decreaseAsyncWaiters
                        // needs in order to lower activeJobs; without it the loop could not end.
                        instance.wait(50);
                        // A warning is logged about every 20 seconds: after 20000 ms with i at 1
                        // it warns and moves to 2, then warns again after 40000 ms.
                        if (((currentTime-startTime) >= (i*20000))) {
                            i++;
                            log.warn("AsyncRuntimeManager waiting for finishing unfinished AsyncConversations and cannot be destroyed.");
                        }
                    }
                } catch(InterruptedException e) {
                    log.warn("Destroy has been interrupted", e);
                }
            }
            try {
                // Runs only once no jobs are active, or after the wait is interrupted.
                instance.unpublishAllServices();
            }  catch (PublishException e) { 
                e.printStackTrace();
             }                             
        }
        
        // Persists the conversation map so a later init can reload it.
        asyncRegistry.store();

    }

    public static void setup(AsyncConversationImpl async) throws LookupException {
        
        // The listener is attached first so every later state change lowers activeJobs or resumes
        // the conversation.
        async.addPropertyChangeListener(asyncListener);
        ServiceClientImpl serviceClient = (ServiceClientImpl) async.getServiceClient();

        AsyncRuntimeManager instance = AsyncRuntimeManager.getInstance();

        // True only when the client names an async transport; otherwise no callback endpoint is
        // used and the call is sent synchronously with a timeout.
        final boolean shouldStart = instance.shouldPublishAsyncEndpoint(serviceClient);
        if (shouldStart) {
            // A messageID the caller has already put in the outgoing addressing headers is offered
            // as the correlation ID; addReceiver returns the ID actually used.
            String conversationID = instance.getSettedCorrId(serviceClient);
            conversationID = instance.startAsyncConversation(async, true, conversationID);
    
            //create addressing headers
            instance.createAddressingHeaders(conversationID, serviceClient);
        
            //setup policy
            instance.setupPolicy(serviceClient);
            
            //set connection timeout
            instance.setConnectionTimeout(serviceClient, 0);
        }
        else {
            // Without a callback endpoint, the conversation's own timeout becomes the connection
            // timeout.
            instance.setConnectionTimeout(serviceClient, async.getTimeout());
        }

    }

    public static void submitMsg(MessageQueue.MessageHolder holder) {
        if (!closing) {
            AsyncRuntimeManager instance = getInstance();
            synchronized (instance) {
                // Counted before the message is queued, so a queue manager that finds both an
                // empty queue and no active jobs cannot exit between these two steps and lose the
                // message.
                activeJobs++;
            }
            MessageQManager waiter = instance.initCheckingAndCleaningThread();
            waiter.addMessage(holder);
        }
    }

    public static void putResponseToQueue(final String relatesTo, final ServiceEndpoint se, final InputMessage is) {
        AsyncRuntimeManager instance = getInstance();
        // The endpoint's path must already be mapped by postPublish; otherwise
        // getAsyncCallbackService returns null.
        AsyncCallbackService service = instance.getAsyncCallbackService(se.getPath());
        service.onMessage(relatesTo, is);
    }

    private static void decreaseAsyncWaiters() {
        AsyncRuntimeManager instance = getInstance();
        synchronized (instance) {
            activeJobs--;
            if (messageQmgr != null) {
                // Wakes MessageQManager from its wait() so it rechecks activeJobs and can exit
                // once the count reaches zero.
                synchronized (messageQmgr) {
                      messageQmgr.notify();
                }
            }
        } 
    }

    private void setConnectionTimeout(ServiceClient serviceClient, long timeout) {
        final Map callCtxData = serviceClient.getCallContext().getContextData();
        // For example, when the caller has set 30000, setup's 0 is ignored; when nothing is set,
        // the long timeout is narrowed to int and stored.
        Integer settimeout = (Integer)callCtxData.get("wasp.transport.connection.timeout");
        // only set the connection timeout if it has not been set already
        if (settimeout == null) {
            callCtxData.put("wasp.transport.connection.timeout", new Integer((int) timeout));
        }
    }   

    private boolean shouldPublishAsyncEndpoint(ServiceClient sc) {
        //take into account async.transport only
        if (sc.getAsyncTransport() != null) 
            return true;
        return false;    
    }

    /**
     * Outgoing headers set by the caller are kept and only their missing fields are filled:
     * messageID becomes the conversation ID, replyTo becomes the callback service URL, and from
     * and faultTo fall back to replyTo.
     */
    private void createAddressingHeaders(final String convID, ServiceClient serviceClient) 
            throws LookupException {
//        set the wsa:to header
        EndpointReference to = new EndpointReference(serviceClient.getServiceURL());
        AddressingHeaders addr = (AddressingHeaders)serviceClient.getCallContext().getContextData().get("addressing.output");
        if (addr == null) {
//          if there is no setting by the user, create new addressing headers, with correlationID stored in conversation instance                    
            addr = new AddressingHeaders(to, convID);
        }


        String serviceURL = ((ServiceClientImpl) serviceClient).getAsyncService().getAsyncServiceURL();
               
        if (addr.messageID == null)
            addr.messageID = convID;

        if (addr.replyTo == null) {
            addr.replyTo = new EndpointReference(serviceURL);
        }
        if (addr.from == null) {
            addr.from = addr.replyTo;
        }
        if (addr.faultTo == null) {
            addr.faultTo = addr.replyTo;
        }
        
        // Written back so that newly created headers are also stored in the call context.
        serviceClient.getCallContext().getContextData().put("addressing.output", addr);
    }

    /**
     * Returns the messageID of caller-supplied addressing headers, or null when there are none.
     */
    private final String getSettedCorrId(final ServiceClient serviceClient) {
        
        AddressingHeaders outHeaders = (AddressingHeaders)serviceClient.getCallContext().getContextData().get("addressing.output");
        if (outHeaders != null) 
            return outHeaders.messageID;
        return null;
    }

    private void setupPolicy( ServiceClient serviceClient) {
        // The effective policy is computed for the callback endpoint's URL and stored as the input
        // policy for the call.
        String serviceURL  = ((ServiceClientImpl) serviceClient).getAsyncService().getAsyncServiceURL();
        serviceClient.getCallContext().getContextData().put("policy.input",
            policyManager.getEffectivePolicy(new EndpointReference(serviceURL)));

    }

    
    /**
     * Registers the conversation as a receiver of the client's async service, then, when
     * startTransport is true, gives the callback service at the conversation's reverse path the
     * cleaning thread and its absolute URL, and records the URL's scheme on the conversation. Any
     * failure, checked or unchecked, is rethrown wrapped in a RuntimeWrappedException. The reverse
     * path must already be published so that the lookup finds a service.
     */
    private String startAsyncConversation(AsyncConversationImpl async, boolean startTransport, String corrid) 
        throws XMLInvocationException {

        try {
            ServiceClientImpl sc = (ServiceClientImpl)async.getServiceClient();
            AsyncCallbackService.Frontend asyncConfig = sc.getAsyncService();
            corrid = asyncConfig.addReceiver(async, corrid); 

            if (startTransport) {
                String reversePath = async.getReversePath();
                String serviceURL = getServiceURL(sc, reversePath);

                AsyncCallbackService asyncService = getAsyncCallbackService(reversePath);
                asyncService.setCleaningThread(cleaningThread);
                asyncService.setServiceURL(serviceURL);

                String scheme = getSchemeFromURL(serviceURL);

                async.setAsyncTransport(scheme);    
            }
            return corrid;
        } catch (Exception e) {
            throw new RuntimeWrappedException("Unable to start async conversation.", e);
        }

    }

    /**
     * Starts the queue manager on demand; it clears messageQmgr when it exits, so a later submit
     * starts a new one.
     */
    private MessageQManager initCheckingAndCleaningThread() {
        synchronized (this) {
            if (messageQmgr == null) {
                messageQmgr = new MessageQManager(this);
                messageQmgr.setName("MessageQManager");
                messageQmgr.start();
            }
            return messageQmgr;
        }
    }

    private void postPublish(ServiceEndpoint asyncEndpoint, AsyncCallbackService asyncService) {

        // The two maps are locked separately, so a reader may briefly see the endpoint in one map
        // but not yet in the other.
        synchronized (reversePathToAsyncEndpoint) {
            reversePathToAsyncEndpoint.put(asyncEndpoint.getPath(), asyncEndpoint);   
        }

        synchronized (asyncServiceToAsyncEndpoint) {
            asyncServiceToAsyncEndpoint.put(asyncService, asyncEndpoint);    
        }

    }

    /**
     * Called when a conversation returns to ACTIVE; a null correlation ID lets addReceiver choose
     * one.
     */
    private void resumeAsyncConversation(AsyncConversationImpl async) {
        startAsyncConversation(async, true, null);
    }

    private void copyProcessingIDs(ServiceEndpoint se, ServiceClient serviceClient) {
        // Gives the endpoint the same interceptor ID as the client.
        final String interceptorsID = ((ServiceClientImpl)serviceClient).getInterceptorsID();
        ((ServiceEndpointImpl)se).setInterceptorsID(interceptorsID);
    }

    /**
     * Removes the endpoint from both maps and from the registry, then lowers the use count of the
     * transport for the service URL's scheme. For example, two services on "http" leave a count of
     * 2; unpublishing one stores 1, and unpublishing the second reaches 0 and stops the transport.
     * A service whose endpoint is not in the map makes asyncEndpoint null.
     */
    public void unpublishService(AsyncCallbackService service, ServiceClient serviceClient) throws PublishException {

        ServiceEndpoint asyncEndpoint;
        synchronized (asyncServiceToAsyncEndpoint) {
            asyncEndpoint = (ServiceEndpoint)asyncServiceToAsyncEndpoint.remove(service); 
        }

        Registry.unpublish(asyncEndpoint);

        synchronized (reversePathToAsyncEndpoint) {
            reversePathToAsyncEndpoint.remove(asyncEndpoint.getPath());   
        }

        synchronized (this) {
            
            String serviceURL = service.getServiceURL();
            if (serviceURL == null) //means that not started yet
                return; 
            
            String scheme = getSchemeFromURL(serviceURL);
            
            Transport transport = getTransportForScheme(scheme);    
            
            if (transport != null) {
                Integer counter =  (Integer) transportToServiceCount.get(transport);
                if (counter != null) {
                    int newValue = counter.intValue() - 1;
                    if (newValue > 0) {
                        transportToServiceCount.put(transport, new Integer(newValue));
                    } else {
                        unregisterTransport(scheme, transport);
                    }
                }
            } 

        }
    }

    public void unpublishAllServices() throws PublishException {
      
        synchronized (asyncServiceToAsyncEndpoint) {
            // Iterates over a copy of the keys, so unpublish calls that change the map do not
            // disturb the loop.
            AsyncCallbackService[] services = (AsyncCallbackService[]) asyncServiceToAsyncEndpoint.keySet().toArray(new AsyncCallbackService[0]);
            for (int i = 0; i < services.length; i++)
                services[i].getFrontend().unpublishAsyncService();
        }
  
    }

    /**
     * Only transports already in the map are counted: a transport registered with 0 moves to 1,
     * while one with no entry is left untouched.
     */
    private void increaseTransportCounter(Transport transport) {
        Integer counter =  (Integer) transportToServiceCount.get(transport);

        int newValue = 1;
        if (counter != null) {
            newValue += counter.intValue();
            transportToServiceCount.put(transport, new Integer(newValue));
        }
    }

    private void unregisterTransport(String scheme, Transport transport) {

        synchronized (this) {
            // The transport is stopped before its entries are dropped, so getTransportForScheme
            // returns null afterwards and the next publish starts a fresh server.
            transport.stop();
            transportToServiceCount.remove(transport);
            schemeToTransport.remove(scheme);                                
        }

    }

    private void registerTransport(String scheme, Transport transport) {

        synchronized (this) {
            schemeToTransport.put(scheme, transport); 
            // The counter starts at 0 here; the caller, startTransport, then raises it to 1 for
            // the service that triggered the start.
            registerTransportCounter(transport);
        }

    }

    private void registerTransportCounter(Transport transport) {
        // counter for a singleton
        transportToServiceCount.put(transport, new Integer(0));
    }

    private String getAsyncTransport(ServiceClient serviceClient) throws LookupException {
        // Falls back to the scheme of the client's service URL when no async transport is named.
        String transportScheme = serviceClient.getAsyncTransport();
        if (transportScheme == null) {
            transportScheme = getSchemeFromURL(serviceClient.getServiceURL());
        }
        return transportScheme;
    }

    private void startTransport(String transportScheme) 
                                    throws TransportStartException, MalformedURLException, WaspInternalException {
        synchronized (this) {
            // A null absolute path for the scheme is taken to mean no server runs for it yet; only
            // that branch adds the transport to the maps, so in the other branch the counter step
            // below changes nothing unless the transport was registered earlier.
            String serviceURL = Wasp.getAbsolutePath(transportScheme,"/");

            Transport transport;
            if(serviceURL == null) { // has not been started yet

                transport = Wasp.startServer(transportScheme);

                registerTransport(transportScheme, transport);
            } else {
                transport = Wasp.startServer(transportScheme);
            }

            increaseTransportCounter(transport);

        }

    }

    /**
     * Builds the callback URL from the same scheme choice as getAsyncTransport and the given path.
     */
    private String getServiceURL(ServiceClient serviceClient, String servicePath) 
        throws LookupException, MalformedURLException {
        String transportScheme = serviceClient.getAsyncTransport();
        if (transportScheme == null) {
            transportScheme = getSchemeFromURL(serviceClient.getServiceURL());
        }
        return Wasp.getAbsolutePath(transportScheme, servicePath);

    }
            
    private Transport getTransportForScheme(String scheme) {
        synchronized (this) {
            return (Transport)schemeToTransport.get(scheme);
        }
    }

    static public String getSchemeFromURL(String url) {

        return url.substring(0, url.indexOf(":"));
    }

    private String generateUniquePath() {
        String path = null; 
        synchronized (reversePathToAsyncEndpoint) {
       
            // Skips numbers whose paths are already taken: with the counter at 0 and
            // "/AsyncCallback_0" mapped, the loop moves on and returns "/AsyncCallback_1", leaving
            // the counter at 2.
            while((path == null) || reversePathToAsyncEndpoint.containsKey(path)) {
                path = ASYNC_PREFIX + asyncCount++;

            }
            return path;
        }
    }

    /**
     * Rebinds every stored conversation for the ID to one new client copied from sc, attaches the
     * state listener and restarts it without configuring a callback service. The client's async
     * transport is overwritten in each pass, so it ends up with the last conversation's scheme. An
     * unknown ID returns an empty array.
     */
    public AsyncConversation[] load(String id, ServiceClient sc) {
        AsyncConversation[] conversations = asyncRegistry.getAsyncConversations(id);

        ServiceClient newServiceClient = ServiceClient.create(sc);
        newServiceClient.setWSDLLocation(sc.getWSDLLocation());

        for (int i = 0; i < conversations.length; i++) {
            AsyncConversationImpl tempAsync = (AsyncConversationImpl) conversations[i];
            tempAsync.setServiceClient(newServiceClient);
            tempAsync.setCallContext(newServiceClient.getCallContext());
            tempAsync.addPropertyChangeListener(asyncListener);
            newServiceClient.setAsyncTransport(tempAsync.getAsyncTransport());
        
            startAsyncConversation(tempAsync, false, null);
        }

        return conversations;
    }

    public void registerAsyncConversation(AsyncConversationImpl async) {
        asyncRegistry.addAsyncConversation(async);             
    }

    /**
     * Returns null when no endpoint is mapped for the path; failures while reaching the
     * implementation object are rethrown wrapped.
     */
    public AsyncCallbackService getAsyncCallbackService(String reversePath) {
        AsyncCallbackService ret = null;
        final ServiceEndpoint asyncEndpoint = getAsyncServiceEndpoint(reversePath);
        if (asyncEndpoint != null) {
            try {
                ret = (AsyncCallbackService)asyncEndpoint.getServiceInstance().getImplementationObject();
            } catch (Exception ignore) {
                throw new RuntimeWrappedException("Exception while retrieving instance of an async endpoint", ignore);
            }
        }
        return ret;
    }

    public ServiceEndpoint getAsyncServiceEndpoint(String reversePath) {

        synchronized (reversePathToAsyncEndpoint) {
            return (ServiceEndpoint)reversePathToAsyncEndpoint.get(reversePath);   
        }
    }

    /**
     * Background thread that unpublishes every callback service after a quiet period of WAITTIME
     * milliseconds with no refresh call.
     */
    static class CleaningThread extends Thread {

        boolean stopping;
        int WAITTIME;
        Object mutex;
        boolean received;

        private final AsyncRuntimeManager manager;

        CleaningThread(final AsyncRuntimeManager manager) {
            this.manager = manager;
            WAITTIME = 5000;
            stopping = false;
            mutex = new Object();
            received = true;
        }

        public void close() {
            synchronized (this) {
                stopping = true;
            }
        }

        /**
         * The stopping flag is checked only at the top of each loop, so after close the thread can
         * still finish one wait and one cleanup pass.
         */
        public void run() {
            while(true) {
                synchronized (this) {
                    if (stopping) {
                        return;
                    }
                }

                try {
                    synchronized (mutex) {
                        // received starts true, so the loop clears it and waits 5000 ms; a refresh
                        // during the wait sets it again and restarts the full wait, and only a
                        // wait that ends without a refresh leaves the loop. An interrupt also ends
                        // the wait and goes straight to cleanup.
                        while(received) {
                            received = false;
                            mutex.wait(WAITTIME);
                        }
                        // Reset so that the next round waits again before cleaning.
                        received = true;
                    }
                } catch (InterruptedException ignore) {}

                ArrayList sevices = null; 
                synchronized (manager.asyncServiceToAsyncEndpoint) {
                    // Snapshot taken under the map lock so the unpublish calls below run without
                    // holding it.
                    sevices = new ArrayList(manager.asyncServiceToAsyncEndpoint.keySet());
                }

                if (sevices != null) {
                    for (Iterator iterator = sevices.iterator(); iterator.hasNext();) {
                        AsyncCallbackService callbackService = (AsyncCallbackService) iterator.next();
                        callbackService.unpublishAsyncService();
                    }
                }
                
            }
        }
        /**
         * Restarts the idle period in run by setting received and waking the waiting thread.
         */
        synchronized public void refresh() {
            synchronized(mutex) {
                received = true;
                mutex.notifyAll();
            }
        }
    }

    /**
     * Persisted store of conversations grouped by their ID; each ID maps to a HashSet of
     * conversations.
     */
    private class AsyncConversationRegistry implements PropertyChangeListener {
        private Map asyncIDToAsyncConversations;

        public AsyncConversationRegistry() {
            asyncIDToAsyncConversations = new HashMap(5, 0.75f);
        }

        public void store() {
            AsyncConfigHelper.serialize(asyncIDToAsyncConversations);
        }

        public void load() {
            // Replaces the map object, so it should happen before any other thread locks the old
            // map; init does this during construction.
            asyncIDToAsyncConversations = AsyncConfigHelper.deserialize();
        }

        public AsyncConversation[] getAsyncConversations(String id) {
            synchronized (asyncIDToAsyncConversations) {
                if (asyncIDToAsyncConversations.containsKey(id)) {
                    // Returns a copy as an array, so callers cannot change the stored set.
                    return (AsyncConversation[])((Set)asyncIDToAsyncConversations.get(id)).toArray(new AsyncConversation[0]);
                }
                return new AsyncConversation[0];
            }

        }

        public void addAsyncConversation(AsyncConversationImpl async){
            synchronized (asyncIDToAsyncConversations) {
                HashSet asyncs = (HashSet)asyncIDToAsyncConversations.get(async.getID());
                if (asyncs == null ) {
                    asyncs = new HashSet();
                    asyncIDToAsyncConversations.put(async.getID(), asyncs);
                }
                asyncs.add(async);
                
            }
            // Registers itself so that the store is saved whenever this conversation reaches
            // FINISHED.
            async.addPropertyChangeListener(this);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (AsyncConversationImpl.PROPERTY_STATE.equals(evt.getPropertyName())) {
                if (evt.getNewValue().equals(ConversationState.FINISHED)) {
                    store();
                }
            }
        }

    }

    /**
     * Keeps activeJobs in step with conversations: any state other than ACTIVE ends a job, and a
     * return to ACTIVE restarts the callback wiring.
     */
    private static class AsyncConversationListener implements PropertyChangeListener {

        public void propertyChange(final PropertyChangeEvent evt) {
            if (AsyncConversationImpl.PROPERTY_STATE.equals(evt.getPropertyName())) {
                Object newState = evt.getNewValue();

                // Compared by identity, so the new value must be the ConversationState.ACTIVE
                // object itself.
                if (newState != ConversationState.ACTIVE) { 
                    decreaseAsyncWaiters(); 
                } else {
                    AsyncRuntimeManager.getInstance().resumeAsyncConversation((AsyncConversationImpl)evt.getSource());
                }
            }
        }
    }

    static class MsgSenders extends ThreadPool {

        private final AsyncRuntimeManager manager;

        public MsgSenders(AsyncRuntimeManager manager ) {
            super("MsgSenders", 0, 10, false);
            this.manager = manager;
        }

        /**
         * Restores the call context saved with the message before sending it. A failure caused by
         * InterruptedIOException is reported as a timeout and any other failure as an exception. A
         * response goes to the conversation, or is released when there is none.
         */
        protected void handle(Object messageHolder) {
            final MessageQueue.MessageHolder message = (MessageQueue.MessageHolder)messageHolder;
            AsyncConversationImpl async = (AsyncConversationImpl)message.msg.getProperty("runtime.invocation.async.asyncresult");
            if (async != null) {
                async.setCallContext(message.currentSaver.callContext);
            } 
            SOAPMessage response = null;
            try {
                response = XMLInvocationHelperImpl.sendReceiveMsg(message);
            } catch(XMLInvocationException e) {
                if (e.getException() instanceof InterruptedIOException) {
                    if (async != null)
                        async.onTimeout();
                } else {
                    if (async != null)
                        async.onException(e);
                }
            } catch (Throwable ex) {
                if (async != null)
                    async.onException(ex);
            }

            if (response != null) {
                if (async != null)
                    async.onMessage(response);
                else
                    ((WaspSOAPMessage)response).release();
            }

            // Messages without a conversation end their job here; for conversations the count is
            // lowered by AsyncConversationListener when the state leaves ACTIVE.
            if (async == null) {
                AsyncRuntimeManager.decreaseAsyncWaiters();
            }
        }
    }


    /**
     * Single thread that pulls messages from the queue and passes each to the MsgSenders pool, and
     * shuts itself and the pool down once no work remains.
     */
    static class MessageQManager extends Thread {

        private MsgSenders messageSenders;
        private MessageQueue messageQueue;
        private boolean stopping;
        private final AsyncRuntimeManager manager;


        public MessageQManager(AsyncRuntimeManager manager) {
            this.manager  = manager;
            messageQueue = new MessageQueue();
            messageSenders = new MsgSenders(manager);
        }

        public void close() {
            synchronized (this) {
                stopping = true;
                notifyAll();
            }
        }

        public void addMessage(MessageQueue.MessageHolder message) {
            synchronized (this) {
                messageQueue.push(message);
                notifyAll();
            }
        }

        /**
         * The thread sleeps only while the queue is empty, jobs are still active and it is not
         * stopping; addMessage, close and decreaseAsyncWaiters wake it.
         */
        public void run() {

            while(true) {

                synchronized(this) {
                    if (messageQueue.isEmpty()) {
                        if ((activeJobs  > 0) && !stopping) {
                            try {
                                wait();
                            } catch (InterruptedException ignore) {}
                        }                        
                    }
                }

                // A wake-up that leaves the queue empty with jobs still active and no stop request
                // falls through both branches and loops back to wait again.
                if (!messageQueue.isEmpty()) {
                    MessageQueue.MessageHolder holder = (MessageQueue.MessageHolder)messageQueue.pop();
                    messageSenders.job(holder);
                } else {
                    synchronized (manager) {
                        // When stopping, it waits in 50 ms steps on the manager, which releases
                        // that lock so decreaseAsyncWaiters can lower activeJobs, until every job
                        // has finished. It then shuts down the pool and clears the static
                        // reference.
                        if ((activeJobs == 0) || stopping) {
                            while(stopping && (activeJobs > 0)) {
                                try {
                                    manager.wait(50);
                                } catch (InterruptedException ignore) {}
                            }
                            messageSenders.destroy();
                            messageQmgr = null;
                            return;
                        }

                    }                    
                }
            }
        }
    }

    

    /**
     * Lazily loaded Class object for the Context type, used as a lock and wait object by destroy.
     */
    static Class contextClass;

    /**
     * A missing class is reported as NoClassDefFoundError carrying the original message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
