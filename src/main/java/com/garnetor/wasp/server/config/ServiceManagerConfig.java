package com.garnetor.wasp.server.config;

/**
 * View of the ServiceManager <code><module></code> entry passed to <code>load</code>.
 */
public interface ServiceManagerConfig {
    public long getDefaultServiceTTL();

    public long getCleanerSweepInterval();

    public long getReferenceQueueCleanerInterval();

    public ParameterHandler[] getParameterHandlers();

    /**
     * One view per call-mediator child of the module entry; see CallMediatorConfig.
     */
    public CallMediatorConfig[] getCallMediators();
}
