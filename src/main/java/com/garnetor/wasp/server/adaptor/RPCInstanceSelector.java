package com.garnetor.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.tools.wsdl2java.java.OperationMapping;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;
import java.lang.reflect.Method;
import javax.wsdl.Definition;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xmlrpc.Constants;
import org.ixretia.wasp.webservice.CallContext;

/**
 * Instance selector for RPC and document services (operation by SOAPAction or first body
 * element). The service object is the endpoint registry's instance of the call's instance id
 * (null id = the default instance); the operations come from the service info that
 * <code>SOAPServiceInfoCache</code> builds from the endpoint's WSDL (the service manager's
 * <code>getDefinition(endpoint)</code>: a file, set at run time, or generated) and the instance's class, in
 * the port of the request's protocol. An XMAP operation mapping (operation name -> Java method
 * name and parameter type names, comma separated) overrides the method of an operation.
 */
public class RPCInstanceSelector implements InstanceSelector {
    private static final Category log = Category.getCategory("com.garnetor.wasp.server.adaptor.RPCInstanceSelector");

    private ServiceEndpointImpl endpoint;
    private WSRegistry registry;
    private String instanceID;
    private Object service;
    private OperationMapping[] mapping;
    private SOAPServiceInfo serviceInfo;
    private SOAPPortInfo portInfo;
    private SOAPMethodInfo methodInfo;
    private Method method;

    public RPCInstanceSelector() {
    }

    /**
     * Finds the service object of the call; @return true for a document style endpoint (its Java
     * methods take the wrapper's children, as Java2WSDL maps them)
     */
    public boolean isUnwrapped(ServiceEndpointImpl endpoint, String instanceID, WSRegistry registry, CallContext callContext) throws Exception {
        this.endpoint = endpoint;
        this.registry = registry;
        this.instanceID = instanceID;
        service = null;
        getService();
        return endpoint.getStyle() == org.garnetor.wasp.tools.java2wsdl.Java2WSDL.STYLE_DOCUMENT;
    }

    public void setService(Object service) {
        this.service = service;
    }

    public void setOperationMapping(OperationMapping[] mapping, boolean unwrapped) {
        this.mapping = mapping;
    }

    /** @return the instance of the call's id (null if that id is unknown) */
    public Object getService() throws Exception {
        if (service == null && registry != null) {
            service = registry.getService(instanceID);
        }
        return service;
    }

    public void init(WSRegistry registry, String instanceID, Object unused, ServiceEndpointImpl endpoint) throws Exception {
        this.registry = registry;
        this.instanceID = instanceID;
        this.endpoint = endpoint;
        Definition def = ((ServiceManagerImpl) Context.getInstance("com.garnetor.wasp.server.Dispatcher")).getDefinition(endpoint);
        if (def == null) {
            throw new JavaAdaptorException(new IllegalStateException("No WSDL for " + endpoint.getPath()));
        }
        Class c = ((ServiceInstanceImpl) endpoint.getServiceInstance()).getImplementationClass();
        serviceInfo = SOAPServiceInfoCache.getServiceInfo(def, endpoint.getWSDLServiceName(), c);
        methodInfo = null;
        method = null;
    }

    /** @return true if the SOAPAction names exactly one operation of the protocol's port */
    public boolean selectMethodBySOAPAction(String soapAction, String xmlProtocol) throws Exception {
        portInfo = serviceInfo.getPortInfo(xmlProtocol);
        SOAPMethodInfo m = soapAction == null || portInfo == null ? null : portInfo.getMethodInfoBySOAPAction(soapAction);
        if (m != null) {
            select(m);
        }
        return m != null;
    }

    /** Selects the operation whose request element that is, else throws a Client fault. */
    public void selectMethodByFirstElement(String namespaceURI, String localName, String xmlProtocol) throws Exception {
        portInfo = serviceInfo.getPortInfo(xmlProtocol);
        SOAPMethodInfo m = portInfo == null ? null : portInfo.getMethodInfoByFirstElement(namespaceURI, localName);
        if (m == null) {
            throw clientFault("No operation {" + namespaceURI + "}" + localName + " at " + endpoint.getPath());
        }
        select(m);
    }

    private void select(SOAPMethodInfo m) throws Exception {
        methodInfo = m;
        method = m.method;
        for (int i = 0; mapping != null && i < mapping.length; i++) {
            if (m.operationName.equals(mapping[i].wsdlOperationName)) {
                method = mappedMethod(mapping[i]);
            }
        }
        if (method == null) {
            throw clientFault("No Java method for the operation " + m.operationName);
        }
        log.debug("Operation " + m.operationName + " -> " + method);
    }

    private Method mappedMethod(OperationMapping om) throws Exception {
        Method[] all = ((ServiceInstanceImpl) endpoint.getServiceInstance()).getImplementationClass().getMethods();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getName().equals(om.javaMethodName)
                && (om.javaMethodSignature == null || om.javaMethodSignature.length() == 0
                    || om.javaMethodSignature.equals(signature(all[i])))) {
                return all[i];
            }
        }
        return null;
    }

    private static String signature(Method m) {
        StringBuffer b = new StringBuffer();
        Class[] p = m.getParameterTypes();
        for (int i = 0; i < p.length; i++) {
            b.append(i > 0 ? "," : "").append(p[i].getName());
        }
        return b.toString();
    }

    private static JavaAdaptorException clientFault(String reason) {
        SoapFaultException fault = new SoapFaultException();
        fault.setFaultCode(Constants.CLIENT_FAULT_CODE);
        fault.setFaultReason(reason);
        return new JavaAdaptorException(reason, fault);
    }

    public boolean isDocumentStyle() {
        return methodInfo != null && !methodInfo.rpcOperation;
    }

    public SOAPMethodInfo getMethodInfo() {
        return methodInfo;
    }

    public SOAPPortInfo getPortInfo() {
        return portInfo;
    }

    public SOAPServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public Method getMethod() {
        return method;
    }

    /** @return a new object of the instance's class, counted by its limitor */
    public Object createService() throws Exception {
        ServiceInstanceImpl instance = (ServiceInstanceImpl) endpoint.getServiceInstance();
        Object created = instance.getImplementationClass().newInstance();
        instance.getInstanceNumberLimitor().instanceCreated(created);
        return created;
    }
}
