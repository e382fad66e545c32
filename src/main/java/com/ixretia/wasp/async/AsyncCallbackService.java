package com.ixretia.wasp.async;

import com.garnetor.debug.Category;
import com.garnetor.util.UUID;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.TransportStartException;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.rpc.handler.ServerBookmark;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceInstance;

/**
 * Asynchronous callback service responsible for receiving asynchronous messages.
 * The service onMessage methods get invoked asynchronously by means of transport facility.
 * Input messages are stored in queue and fetching-thread task is to resolve the message queue
 * and distribute messages to its targets.
 *
 * Class for internal use only - do not use.
 */
public class AsyncCallbackService implements OnewayListener, Initializable {

    private final static Category cat = Category.getCategory("com.ixretia.wasp.async.AsyncCallbackService");

    /**
     * Map for matching CorrelationID to AsyncConversation instances. Values are of type
     * <code>AsyncConversationImpl</code>.
     */
    private Map corridToAsyncConversation = new HashMap(11, 0.75F);

    /**
     * Message receipt pool.
     */
    private ArrayList messagePool = new ArrayList(11);

    /**
     * This is the reference on our thread which processes the message pool.
     */
    private ReceivingThread receivingThread;

    /**
     * Reference on frontend.
     */
    private Frontend frontend;

    /**
     * address to service
     */
    private String serviceURL;

    /**
     * Listener for async conversation lifecycle.
     */
    private AsyncConversationListener asyncListener = new AsyncConversationListener();

    private AsyncRuntimeManager.CleaningThread cleaningThread = null;

    /**
     * Class intended for internal use only.
     */
    public static class Frontend {

        private ServiceClient serviceClient;

        private AsyncCallbackService asyncService;

        public Frontend(ServiceClient client) {
            this.serviceClient = client;
        }

        /**
         * Provides one-ways ack
         */
        public void oneWayAck(String correlationId) {
            // Requires asyncService to have been set by addReceiver or setAsyncService.
            asyncService.onMessage(new OneWayResponseMessage(correlationId));
        }

        /**
         * Receives entry point addressing info and prepares client for receiving asynchronous messages
         * @return correlation id
         */
        public String addReceiver(AsyncConversationImpl asyncConversation, String corrid) throws LookupException, PublishException, TransportStartException, MalformedURLException, WaspInternalException {
            // Publish, register and set the reverse path as one unit with respect to
            // unpublishAsyncService, which locks this same Frontend.
            synchronized (this) {
                // publish this
                asyncService = ((ServiceClientImpl)serviceClient).publishAsyncEndpoint(true);
                // register this
                corrid = asyncService.registerAsyncConversation(asyncConversation, corrid);
                // set reverse path
                asyncConversation.setReversePath(((ServiceClientImpl) serviceClient).getAsyncEndpointPath());
            }
            return corrid;
        }

        public void setAsyncService(AsyncCallbackService serv) {
            this.asyncService = serv;
        }

        public String getAsyncServiceURL() {
            synchronized (this) {
                // Requires a published service; after unpublishAsyncService, asyncService is null.
                return asyncService.getServiceURL();
            }
        }

        public void unpublishAsyncService() {
            synchronized (this) {
                try {
	                // The queue is cleared and the service dropped only if the endpoint was
	                // actually unpublished; otherwise both stay as they are.
	                if (asyncService != null && serviceClient != null && ((ServiceClientImpl)serviceClient).unpublishAsyncEndpoint()) {
                        // Frees the resources of receipts that were queued but never dispatched.
                        asyncService.clearQueue();
                        asyncService = null;
	                }
                } catch (PublishException e) {
                    cat.warn(e);
                }
            }
        }
    }

    private void clearQueue() {
        synchronized (messagePool) {
            // Each receipt is removed before its message is freed. SOAP messages are released,
            // transport messages are closed, and one-way acknowledgements are simply dropped.
            for (Iterator it = messagePool.iterator(); it.hasNext(); ) {
                Object o = it.next();
                it.remove();
                if (o instanceof SaajMessageReceipt) {
                    SaajMessageReceipt smr = (SaajMessageReceipt) o;
                    ((WaspSOAPMessage)smr.message).release();
                } else if (o instanceof TransportMessageReceipt) {
                    TransportMessageReceipt tmr = (TransportMessageReceipt) o;
                    try {
                        tmr.message.close();
                    } catch (IOException e) {
                        cat.error(e);
                    }
                }
            }
        }
    }

    /**
     * Transport callback method.
     * Queues the message for the conversation registered under the given correlation id,
     * otherwise closes the message.
     */
    public void onMessage(String corrid, org.garnetor.transport.InputMessage message) {
        // Any received message, whether matched or not, refreshes the cleaning thread.
        if ( this.cleaningThread!=null)
            cleaningThread.refresh();
        AsyncConversationImpl asyncConv = null;

        synchronized (corridToAsyncConversation) {
            asyncConv = (AsyncConversationImpl) corridToAsyncConversation.get(corrid);
        }

        if (asyncConv != null && asyncConv.isActive()) {
            // The flag is set only when the message is queued; unmatched messages are closed
            // instead.
            Current.getCallContext().getContextData().put("lazy.input.processing", Boolean.TRUE);
            synchronized (messagePool) {
                messagePool.add(new TransportMessageReceipt(asyncConv, message));
                messagePool.notifyAll();
            }
        } else {
            // Covers both an unknown correlation id and a conversation that is no longer active.
            try {
              // no client present for this correlation ID just silently close message and return
              message.close();
            } catch (java.io.IOException e) {
              cat.error(e);
            }
        }
    }

    /**
     * Service callback method.
     * Implementation of <code>javax.xml.messaging.OnewayListener.onMessage(SOAPMessage message)</code>.
     * This method is to be called by underlaying transport - pass message further to invoker client
     */
    public void onMessage(SOAPMessage message) {
        if (this.cleaningThread!=null)
            cleaningThread.refresh();
        // Null when the call carries no addressing headers. No conversation is ever mapped under
        // null, so the message is then not queued.
        String corrid = getReceivedCorrid();
        AsyncConversationImpl asyncConv = null;

        synchronized (corridToAsyncConversation) {
            asyncConv = (AsyncConversationImpl) corridToAsyncConversation.get(corrid);
        }

        if (asyncConv != null && asyncConv.isActive()) {
            Map contextData = Current.getCallContext().getContextData();
            // TODO remove constant
            contextData.put("lazy.input.processing", Boolean.TRUE);
            // Read these from the receiving call's context now, because it is not available later
            // on the receiving thread.
            ISequence inSeq = (ISequence)contextData.get("sequence.input");
            Long messageNumber = (Long)contextData.get("serverbookmark.message.number");
            ServerBookmark.MessageConfirmer messageConfirmer = (ServerBookmark.MessageConfirmer)Current.getCallContext().getContextData().get("serverbookmark.message.confirmer");
            synchronized (messagePool) {
                messagePool.add(new SaajMessageReceipt(asyncConv, message, inSeq, messageConfirmer, messageNumber));
                messagePool.notifyAll();
            }
        }

    }

    /**
     * Method for One-Way message receive/handle
     * @param message response to one-way call
     */
    public void onMessage(OneWayResponseMessage message) {
        if (this.cleaningThread!=null)
            cleaningThread.refresh();
        String correlationId= message.getCorrelationId();
        AsyncConversationImpl asyncConv = null;
        synchronized (corridToAsyncConversation) {
            asyncConv = (AsyncConversationImpl) corridToAsyncConversation.get(correlationId);
        }

        //put message to message pool
        if (asyncConv != null && asyncConv.isActive()) {
            synchronized (messagePool) {
                messagePool.add(new OneWayResponseMessageReceip(message, asyncConv));
                messagePool.notifyAll();
            }
        }
    }

    public AsyncCallbackService(Frontend frontend) {
        this.frontend = frontend;
    }


    /*****************************************************************************************************************
     * AsyncService Interface implementation
     ******************************************************************************************************************/

    /**
     *  Map async conversation to corr id.
     */
    private String registerAsyncConversation(AsyncConversationImpl asyncConversation, String corrID) {
        // assign corrid
        if ( corrID==null ) {
            corrID = asyncConversation.getCorrelationID();
            // create new corrid
            if ( corrID==null ) {
                corrID = generateCorrelationID();
                // set to conversation
                asyncConversation.setCorrelationID(corrID);
            }
        }

        asyncConversation.setCorrelationID(corrID);
        // map coversation
        synchronized (corridToAsyncConversation) {
            // Registering an id that is already mapped replaces the earlier conversation.
            corridToAsyncConversation.put(corrID, asyncConversation);
        }
        // append lifecycle listener
        asyncConversation.addPropertyChangeListener(asyncListener);

        return corrID;
    }

    /**
     * Creates <code>CorrelationId</code> string.
     * @return CorrelationId stringID
     */
    private String generateCorrelationID() {
        StringBuffer strBuff = new StringBuffer();
        // For example, "uuid:" followed by the uuidgen output.
        strBuff.append("uuid:").append(UUID.uuidgen());
        return strBuff.toString();
    }

    /**
     * Gets <code>CorrelationId</code> from the addressing headers of the current call.
     * @return CorrelationId stringID
     */
    private String getReceivedCorrid() {
        AddressingHeaders addr = (AddressingHeaders) Current.getCallContext().getContextData().get("addressing.input");
        return addr != null ? addr.getRelatedMessageID(org.ixretia.wasp.addressing.AddressingHeaders.Relationship.RESPONSE) : null;
    }

    /**
     * Getts frontend instance
     * @return Frontend instance
     */
    public Frontend getFrontend() {
        return frontend;
    }

    /**
     * Starts the single thread that drains messagePool; destroy must only be called after this.
     */
    public void init(ServiceInstance serviceInstance) {
        receivingThread = new ReceivingThread(this);
        receivingThread.setName("AsyncMessageReceiver");
        receivingThread.start();
    }

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }

    /**
     * Sets the cleaning thread refreshed on each received message.
     *
     */
    public void setCleaningThread(AsyncRuntimeManager.CleaningThread cleaningThread) {
        this.cleaningThread = cleaningThread;
    }

    public void destroy() {
        // Set the flag before notifying, so the woken thread sees it and exits instead of waiting
        // again.
        receivingThread.shouldStop = true;
        synchronized (messagePool) {
            // wake up
            messagePool.notifyAll();
        }
    }

    /**
     * Listener for async conversation lifecycle.
     *
     */
    private class AsyncConversationListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            // Other property changes and other states leave the mapping in place.
            if ( AsyncConversationImpl.PROPERTY_STATE.equals( evt.getPropertyName()) &&
                    (evt.getNewValue() == ConversationState.FINISHED || evt.getNewValue() == ConversationState.INTERRUPTED) ) {
                synchronized(corridToAsyncConversation) {
                    AsyncConversationImpl async = (AsyncConversationImpl) evt.getSource();
                    corridToAsyncConversation.remove( async.getCorrelationID() );
                }
            }
        }
    }

    /**
     * Unpublishes async service and empties async queue,
     * but only if no conversation is mapped (corridToAsyncConversation.size()==0)
     */
    public void unpublishAsyncService() {
        synchronized(frontend) {
            // Lock order is frontend, then the map, matching addReceiver (frontend, then
            // registerAsyncConversation's map lock), so no conversation can register between the
            // empty check and the unpublish.
            synchronized(corridToAsyncConversation) {
                if ( corridToAsyncConversation.size()==0 ) {
                    frontend.unpublishAsyncService();
                }
            }
        }
    }



    /*****************************************************************************************************************
     * Asynchronous Receiving Thread
     ******************************************************************************************************************/

    /**
     *  Thread for Receiving Asynchronous Messages.
     */
    private static class ReceivingThread extends Thread {

        /**
         * Written by destroy from another thread and read by run.
         */
        boolean shouldStop;

        /**
         * Maximum idle wait in milliseconds; 1000 means the timeout sweep runs at least about once
         * a second.
         */
        int WAITTIME;

        private final AsyncCallbackService asyncService;

        private ReceivingThread(AsyncCallbackService asyncService) {
            this.asyncService = asyncService;
            this.shouldStop = false;
            this.WAITTIME = 1000;
        }


        public void run() {
            while (true) {
                synchronized (asyncService.messagePool) {
                    // If there are not any message we have to wait at least for the predefined time.
                    try {
                        // The timed wait means the timeout sweep below runs about once per
                        // WAITTIME even when no messages arrive; it is skipped if receipts are
                        // already queued or a stop was requested.
                        if (asyncService.messagePool.size() == 0 && !shouldStop) {
                            asyncService.messagePool.wait(WAITTIME);
                        }
                    } catch (InterruptedException e) {

                        // Wake up!
                        return;
                    }
                }

                // On stop, receipts still in the pool are not dispatched; they stay queued.
                if (shouldStop) {
                    return;
                }

                checkAndManageMessagePool();
            }
        }

        private void checkAndManageMessagePool() {
            // first copy all messages
            ArrayList target = null;
            //1.Pufferprinzip für messageProcessing, copyToBuffer and clearMessagePool.
            synchronized (asyncService.messagePool) {
                //2. gesamstes pool wird in target geladen und dann geloescht
                target = (ArrayList) asyncService.messagePool.clone();
                asyncService.messagePool.clear();
            }
            // now dispatch all copied messages
            if (target != null) {
                for(Iterator it = target.iterator(); it.hasNext();) {
                    Object o = it.next();
                    // Only three receipt types are ever queued, so anything that is neither SAAJ
                    // nor transport is treated as a one-way receipt.
                    if (o instanceof SaajMessageReceipt) {
                        //3. invoke asynchronous conversation
                        SaajMessageReceipt receive = (SaajMessageReceipt) o;
                        ((AsyncConversationImpl)receive.asyncConversation).getCallContext().getContextData().put("sequence.input", receive.sequence);
                        if (receive.messageNumber != null) {
                            // The current message number is set only when the receiving call
                            // supplied one.
                            receive.sequence.setCurrentMessageNumber(receive.messageNumber);
                        }
                        if (receive.messageConfirmer != null) {
                            ((WaspInternalSOAPMessage)receive.message).getAttributes().put("serverbookmark.message.confirmer", receive.messageConfirmer);
                        }

                        ((AsyncConversationImpl)receive.asyncConversation).onMessage(receive.message);
                    } else if (o instanceof TransportMessageReceipt) {
                        TransportMessageReceipt receive = (TransportMessageReceipt) o;
                        ((AsyncConversationImpl)receive.asyncConversation).onMessage(receive.message);
                    } else {
                        OneWayResponseMessageReceip receive = (OneWayResponseMessageReceip) o;
                        ((AsyncConversationImpl)receive.asyncConversation).onMessage(receive.message);
                    }

                }
            }
            // time out expired conversations
            synchronized (asyncService.corridToAsyncConversation) {
                // The map stays locked for the whole sweep, so registration and lookups wait until
                // it ends.
                for(Iterator it = asyncService.corridToAsyncConversation.keySet().iterator(); it.hasNext(); ) {
                    String corrid = (String) it.next();
                    AsyncConversationImpl conv = (AsyncConversationImpl) asyncService.corridToAsyncConversation.get(corrid);
                    // check time-out and remove/time-out if necessary
                    if ( conv.isTimeouted(System.currentTimeMillis()) ) {
                        // Remove through the iterator before calling onTimeout so the map no
                        // longer holds the conversation. If onTimeout moves it to FINISHED or
                        // INTERRUPTED on this thread, the listener re-enters this lock and finds
                        // the key already gone.
                        it.remove();
                        conv.onTimeout();
                    }
                }
            }
        }

    }

    /**
     *  Simple wrapper class association between a SOAP response message and AsyncConversation.
     */
    private class SaajMessageReceipt {

        AsyncConversation asyncConversation;
        SOAPMessage message;
        ISequence sequence;
        ServerBookmark.MessageConfirmer messageConfirmer;
        Long messageNumber;

        public SaajMessageReceipt(AsyncConversation asyncConversation, SOAPMessage message, ISequence sequence, ServerBookmark.MessageConfirmer messageConfirmer, Long messageNumber) {
            this.asyncConversation = asyncConversation;
            this.message = message;
            this.sequence = sequence;
            this.messageConfirmer = messageConfirmer;
            this.messageNumber = messageNumber;
        }
    }


    private class TransportMessageReceipt {

        AsyncConversation asyncConversation;
        InputMessage message;

        public TransportMessageReceipt(AsyncConversation asyncConversation, InputMessage message) {
            this.asyncConversation = asyncConversation;
            this.message = message;
        }

    }


    private class OneWayResponseMessageReceip {
        OneWayResponseMessage message;

        AsyncConversation asyncConversation;

        public OneWayResponseMessageReceip(OneWayResponseMessage message, AsyncConversation asyncConversation) {
            this.message = message;
            this.asyncConversation = asyncConversation;
        }

    }

    /**
     *  Simple internal message for OneWay calls.
     */
    public static class OneWayResponseMessage {

        private String correlationId;

        public OneWayResponseMessage(String correlationId) {
            this.correlationId=correlationId;
        }

        public String getCorrelationId() {
            return correlationId;
        }
    }
}
