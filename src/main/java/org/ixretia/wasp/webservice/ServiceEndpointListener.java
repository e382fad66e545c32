package org.ixretia.wasp.webservice;

/**
 * Listener attached to endpoints (publish done etc.); no member used.
 */
public interface ServiceEndpointListener {
}
