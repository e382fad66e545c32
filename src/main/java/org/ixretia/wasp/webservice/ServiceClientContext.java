package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * Return type of <code>ServiceClient.getContext()</code>: client-wide context data copied into
 * async callback endpoints.
 */
public interface ServiceClientContext {
    public Map getContextData();
}
