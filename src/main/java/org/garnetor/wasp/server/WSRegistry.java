package org.garnetor.wasp.server;

/**
 * Instances of one service endpoint (stateless default instance or per-client instances by id).
 */
public interface WSRegistry {
    public String registerService(Object service, boolean flag);

    public Object getService(String instanceId);
}
