package com.garnetor.wasp.server;

import org.garnetor.config.Configurable;

/**
 * Server-wide call interceptor created from <code>ServiceManagerConfig.getCallMediators()</code>.
 */
public interface CallMediator {
    public void init(Configurable config);

    public void destroy();
}
