package org.ixretia.wasp;

/**
 * Older-API service-manager interface; no member is visible. Candidates are ServiceManagerImpl's
 * public older-API methods (addService, addServiceInstance, addServiceEndpoint, removeService*,
 * getServiceState, enable/disable, waitForState, getServiceEndpoint…); each may declare no more
 * than the implementation's throws.
 */
public interface IServiceManager {
}
