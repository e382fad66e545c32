/*
 * Lets the adaptor find a request's target. In RPCInstanceSelector, init binds the registry,
 * instance id and endpoint and loads the service info. A select method then sets the port,
 * operation and Java method that the getters report.
 */
package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import java.lang.reflect.Method;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;

/**
 * Chooses the service instance and the Java method/WSDL operation for a request.
 */
public interface InstanceSelector {
    public Object getService() throws Exception;

    public void init(WSRegistry registry, String instanceID, Object unused, ServiceEndpointImpl endpoint) throws Exception;

    /**
     * In RPCInstanceSelector this returns false without selecting anything when the action is null
     * or matches no operation. selectMethodByFirstElement throws a Client fault in that case
     * instead.
     */
    public boolean selectMethodBySOAPAction(String soapAction, String xmlProtocol) throws Exception;

    public void selectMethodByFirstElement(String namespaceURI, String localName, String xmlProtocol) throws Exception;

    public boolean isDocumentStyle();

    public SOAPMethodInfo getMethodInfo();

    public SOAPPortInfo getPortInfo();

    public SOAPServiceInfo getServiceInfo();

    public Method getMethod();

    /**
     * In RPCInstanceSelector this builds a new implementation object and counts it with the
     * instance's InstanceNumberLimitor.
     */
    public Object createService() throws Exception;
}
