package org.ixretia.wasp.webservice;

import java.util.Map;

/**
 * Per-call data map layered over endpoint/client data.
 */
public interface CallContext {
    public Map getContextData();

    public void setContextData(Map data);

    public void beginCall();

    public void endCall();
}
