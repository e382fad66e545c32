package org.ixretia.wasp.handler;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

import org.garnetor.config.Configurable;

/**
 * JAX-RPC handler chains by name.
 */
public interface HandlerRepository {
    public HandlerRepository.HandlerChainRepresentation getHandlerChain(String chainName);

    public void registerHandlerChain(Configurable entry);

    public void unregisterHandlerChain(Configurable entry);

    public static class DirectionPositionEntry {
    }

    /**
     * One handler chain's description: its handlers' infos, in order, and the handler instances
     * made from them (once, shared by every run of the chain).
     */
    public static class HandlerChainRepresentation {
        private final Collection handlerInfos;

        private Handler[] handlers;

        /** @param handlerInfos the <code>WaspHandlerInfoImpl</code>s of the chain, in order */
        public HandlerChainRepresentation(Collection handlerInfos) {
            this.handlerInfos = Collections.unmodifiableCollection(handlerInfos);
        }

        public Collection getHandlerInfos() {
            return handlerInfos;
        }

        /**
         * @return the handlers, made on first use from the infos' classes and
         * <code>init(info)</code>ed
         * @throws JAXRPCException when a handler cannot be made
         */
        public synchronized Handler[] getHandlers() {
            if (handlers == null) {
                Handler[] made = new Handler[handlerInfos.size()];
                int n = 0;
                for (Iterator i = handlerInfos.iterator(); i.hasNext(); n++) {
                    HandlerInfo info = (HandlerInfo) i.next();
                    try {
                        made[n] = (Handler) info.getHandlerClass().newInstance();
                    } catch (Exception e) {
                        throw new JAXRPCException("Cannot create handler " + info.getHandlerClass(), e);
                    }
                    made[n].init(info);
                }
                handlers = made;
            }
            return handlers;
        }

        /** Destroys the handlers made so far (the next use makes new ones). */
        public synchronized void destroy() {
            for (int i = 0; handlers != null && i < handlers.length; i++) {
                handlers[i].destroy();
            }
            handlers = null;
        }
    }
}
