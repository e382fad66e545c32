package org.ixretia.wasp.handler;

import java.util.Collection;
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

    public static class HandlerChainRepresentation {
        public Collection getHandlerInfos() {
            throw new UnsupportedOperationException();
        }
    }
}
