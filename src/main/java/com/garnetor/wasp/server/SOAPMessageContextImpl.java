package com.garnetor.wasp.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

/**
 * The message context of one SOAP call on the server: the current message (the request, then
 * the response or fault) and the properties of the call (handlers, JavaInvoker).
 */
public class SOAPMessageContextImpl implements SOAPMessageContext {
    private SOAPMessage message;
    private final Map properties = new HashMap();

    public SOAPMessageContextImpl(SOAPMessage message) {
        this.message = message;
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    public String[] getRoles() {
        return new String[0];
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }
}
