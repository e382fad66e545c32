package org.ixretia.wasp;

/**
 * Older-API service-manager interface, implemented by the service manager
 * (<code>com.ixretia.wasp.ServiceManagerImpl</code>), whose public methods are the operations.
 */
public interface IServiceManager {
}
