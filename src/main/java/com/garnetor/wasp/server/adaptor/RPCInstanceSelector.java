package com.garnetor.wasp.server.adaptor;

import com.garnetor.wasp.tools.wsdl2java.java.OperationMapping;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import java.lang.reflect.Method;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.ixretia.wasp.webservice.CallContext;

/**
 * Instance selector for RPC and document services (operation by SOAPAction or first body
 * element).
 */
public class RPCInstanceSelector implements InstanceSelector {
    public RPCInstanceSelector() {
        throw new UnsupportedOperationException();
    }

    public boolean isUnwrapped(ServiceEndpointImpl endpoint, String instanceID, WSRegistry registry, CallContext callContext) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setService(Object service) {
        throw new UnsupportedOperationException();
    }

    public void setOperationMapping(OperationMapping[] mapping, boolean unwrapped) {
        throw new UnsupportedOperationException();
    }

    public Object getService() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void init(WSRegistry registry, String instanceID, Object unused, ServiceEndpointImpl endpoint) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean selectMethodBySOAPAction(String soapAction, String xmlProtocol) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void selectMethodByFirstElement(String namespaceURI, String localName, String xmlProtocol) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean isDocumentStyle() {
        throw new UnsupportedOperationException();
    }

    public SOAPMethodInfo getMethodInfo() {
        throw new UnsupportedOperationException();
    }

    public SOAPPortInfo getPortInfo() {
        throw new UnsupportedOperationException();
    }

    public SOAPServiceInfo getServiceInfo() {
        throw new UnsupportedOperationException();
    }

    public Method getMethod() {
        throw new UnsupportedOperationException();
    }

    public Object createService() throws Exception {
        throw new UnsupportedOperationException();
    }
}
