package org.ixretia.wasp.handler;

import java.util.Collection;
import java.util.Collections;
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

    /** One handler chain's description: its handlers' infos, in order. */
    public static class HandlerChainRepresentation {
        private final Collection handlerInfos;

        /** @param handlerInfos the <code>WaspHandlerInfoImpl</code>s of the chain, in order */
        public HandlerChainRepresentation(Collection handlerInfos) {
            this.handlerInfos = Collections.unmodifiableCollection(handlerInfos);
        }

        public Collection getHandlerInfos() {
            return handlerInfos;
        }
    }
}
