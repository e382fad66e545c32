package com.ixretia.wasp.webservice;

import com.garnetor.util.HierarchicalMap;

import java.util.Map;

import org.ixretia.wasp.webservice.CallContext;

/**
 * Per-call entries live in a HierarchicalMap layered over the underlieData map given to the
 * constructor.
 */
public class CallContextImpl extends CurrentContextImpl implements CallContext, Cloneable {

    // Name of the message context
    //=============================================================
    String PARAMETER_HANDLER_WS_CONTEXT = "handler_wscontext";

    //=============================================================
    //name of the web service context
    //=============================================================
    String PARAMETER_HANDLER_WEB_SERVICE_CONTEXT = "handler_webcontext";

    //=============================================================
    //key of the service instance id
    //=============================================================
    String INSTANCE_ID_KEY = "wasp.service.instance.id";

    //=============================================================
    //key marking that the service instance id is set
    //=============================================================
    String SET_INSTANCE_ID_KEY = "wasp.service.instance.id.set";

    //=============================================================
    // id of an invalid instance
    //=============================================================
    String INVALID_INSTANCE_ID_KEY = "wasp.service.instance.id.invalid";


    public CallContextImpl(Map underlieData) {
        // underlieData becomes the delegate map, which clone reads back and hands to each copy.
        data = new HierarchicalMap(11, 0.75f, underlieData);
    }

    public static class ServletData {
        public Object servlet;
        public Object servletRequest;
        public Object servletResponse;
    }

    public void beginCall() {
        ((HierarchicalMap)data).removeInvalidOwnData();
    }

    public void endCall() {
        ((HierarchicalMap)data).setOwnDataAsInvalid();
    }

    /**
     * Replaces the layered map outright. beginCall, endCall and clone all cast data to
     * HierarchicalMap, so storing any other Map type makes them throw ClassCastException.
     */
    public void setContextData(Map data) {
        this.data = data;
    }

    public Map getContextData() {
        return data;
    }

    /**
     * The map built by the constructor here is discarded by the setContextData call below. Only
     * the delegate passed to it carries over.
     */
    protected Object clone(){
        // the clone shares the delegate map but gets its own copy of the context data
        CallContextImpl cloned = new CallContextImpl(((HierarchicalMap)data).getDelegateMap());
        cloned.setContextData((Map)((HierarchicalMap)data).clone());
        return cloned;
    }
}
