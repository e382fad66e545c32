package com.garnetor.wasp.server;

/**
 * Per-client (stateful) service instances of one connector; drops those whose TTL expired.
 */
public interface ServiceRegistry {
    public void expireServices(long nowSeconds);
}
