package com.ixretia.wasp.server.adaptor;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.soap.BadArgumentsException;
import com.garnetor.soap.EnvelopeOutCache;
import com.garnetor.util.ElementHelper;
import com.garnetor.util.Pool;
import com.garnetor.wasp.CachedEncodingTokenizer;
import com.garnetor.wasp.serialization.DeserializationException;
import com.garnetor.wasp.serialization.JaxRPC;
import com.garnetor.wasp.serialization.MultirefHandler;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.server.adaptor.AsyncReturnImpl;
import com.garnetor.wasp.server.adaptor.InstanceNumberLimitor;
import com.garnetor.wasp.server.adaptor.InstanceSelector;
import com.garnetor.wasp.server.adaptor.JavaAdaptorException;
import com.garnetor.wasp.server.adaptor.JavaServiceException;
import com.garnetor.wasp.server.adaptor.RPCInstanceSelector;
import com.garnetor.wasp.server.adaptor.ServerAttachments;
import com.garnetor.wasp.server.adaptor.ServerMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerMessageAttachmentBC;
import com.garnetor.wasp.server.adaptor.ServerRequestMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerRequestMessageAttachmentBC;
import com.garnetor.wasp.server.adaptor.ServerResponseMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerResponseMessageAttachmentBC;
import com.garnetor.wasp.tools.wsdl2java.java.OperationMapping;
import com.garnetor.wasp.tools.wsdl2java.java.XMapMapping;
import com.garnetor.xml.CachingTokenizer;
import com.garnetor.xml.TokenPool;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.Base64;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.PostDeserializationHandler;
import org.garnetor.wasp.serialization.PostSerializationHandler;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.types.Holder;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.Attribute;
import org.garnetor.xml.ElementFinalizingTokenizerWrapper;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Element;

public class JavaInvoker {
    private final static String className = "com.ixretia.wasp.server.adaptor.JavaInvoker";
    private final static Category dbg = Category.getCategory(className);

    static final String JAVA_INVOKER_SCHEMA = "javaInvoker.Schema";

    private ServiceEndpointImpl serviceEndpoint;
    private SOAPMessageContext messageContext;
    private Object service;
    private InstanceSelector selector;
    private Map callContext;
    private Map serviceData;
    private String encodingURI;
    private String encodingId;
    private String serviceSerializationID;
    private boolean doMultirefs;
    private String instanceID;
    private static SOAPFactory soapFactory;
    private Token token = new Token();
    private boolean oneWay;
    private boolean unwrapped = false;

    static {
        try {
            soapFactory = SOAPFactory.newInstance();
        } catch (SOAPException e) {
            // ignored, soapFactory stays null
        }
    }

    private WSRegistry registry;
    private Object[] args = null;
    private boolean async = false;
    private AsyncReturnImpl asyncReturn = null;
    private Method method = null;
    private Class methodReturnType = null;
    private SOAPMethodInfo methodInfo = null;
    private String firstBodyElementName = null;
    private String firstBodyElementNamespaceURI = null;
    private Class[] parameterTypes = null;
    private SOAPServiceInfo serviceInfo;
    private List mediators = null;
    private SOAPPortInfo portInfo;
    private SOAPMessage soapMessage;
    private String soapAction;
    private boolean useConfigEncoding;
    private Tokenizer tokenizer;
    private EncodingTokenizer encTokenizer;
    private SerializationRepository serializationRepository =
            (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
    private EncodingRepository encodingRepository =
            (EncodingRepository) Context.getInstance(
            "com.garnetor.xmlrpc.encoding.EncodingRepository");
    private DeserializationContext deserContext;
    private Object returnValue;
    private IPolicyManager policyManager = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");

    public boolean beginInvoke(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint,
                               Tokenizer bodyTokenizer)
            throws JavaAdaptorException {
        this.threadLocals = threadLocals;
        this.serviceEndpoint = serviceEndpoint;
        this.messageContext = messageContext;
        service = null;
        selector = new RPCInstanceSelector();
        callContext = threadLocals.callContext.getContextData();
        serviceData = threadLocals.serviceEndpointContext.getContextData();
        encodingURI = this.serviceEndpoint.getEncodingURI();
        encodingId = this.serviceEndpoint.getEncodingID();
        serviceSerializationID = this.serviceEndpoint.getSerializationID();
        doMultirefs = this.serviceEndpoint.isMultirefs();
        instanceID = (String) callContext.get("wasp.service.instance.id");
        registry = (WSRegistry) serviceData.get("core.ws_registry");
        this.args = null;
        this.async = false;
        this.asyncReturn = null;
        this.method = null;
        this.methodReturnType = null;
        this.methodInfo = null;
        portInfo = null;
        serviceInfo = null;
        firstBodyElementName = null;
        firstBodyElementNamespaceURI = null;
        parameterTypes = null;
        mediators = null;
        soapMessage = messageContext.getMessage();
        ((WaspInternalSOAPMessage) soapMessage).setAutoClose(true, null);

        soapAction = ((WaspSOAPMessage) soapMessage).getSOAPAction();
        if (soapAction != null) {
            if ("".equals(soapAction)) {
                soapAction = null;
            } else if ("\"\"".equals(soapAction)) {
                soapAction = null;
            } else {
                if (soapAction.charAt(0) == '"') {
                    soapAction = soapAction.substring(1);
                }
                int l = soapAction.length();
                if (l > 0) {
                    if (soapAction.charAt(l - 1) == '"') {
                        soapAction = soapAction.substring(0, l - 1);
                    }
                }
            }
        }
        useConfigEncoding = true;
        try {
            if (null == encodingURI) {
                useConfigEncoding = false;
                tokenizer = bodyTokenizer;
            } else {
                encTokenizer = encodingRepository.getEncodingTokenizer(encodingId, encodingURI);
                encTokenizer.setInput(bodyTokenizer, null);
            }

            Element mapElement = null;
            unwrapped = ((RPCInstanceSelector) selector).isUnwrapped(serviceEndpoint, instanceID, registry, threadLocals.callContext);
            service = selector.getService();
            if (service != null) {
                //don't remember any idle service
                ((RPCInstanceSelector) selector).setService(null);
                mapElement = getMapping(service.getClass());
            }

            OperationMapping[] operationMapping = null;
            if (mapElement != null) {
                XMapMapping mapping = readOperationMapping(mapElement, service.getClass());
                if (mapping != null) {
                    operationMapping = mapping.getOperationMapping();
                    unwrapped = mapping.isUnwrapped();
                }
            }

            Boolean aux = (Boolean) Current.getCallContext().getContextData().get("client.proxy.unwrapped");
            if (aux != null) {
                unwrapped = aux.booleanValue();
            }
            ((RPCInstanceSelector) selector).setOperationMapping(operationMapping, unwrapped);
            selector.init(registry, instanceID, null, this.serviceEndpoint);
            String xmlProtocol = ((WaspInternalSOAPMessage) soapMessage).getXMLProtocol();
            if (!selector.selectMethodBySOAPAction(soapAction, xmlProtocol)) {
                try {
                    readFirstBodyElementName();
                } catch (Exception e) {
                    dbg.error(e);
                    startFault(messageContext, null, (methodInfo == null) ? null : methodInfo.requestName);
                    throw e;
                }
                selector.selectMethodByFirstElement(firstBodyElementNamespaceURI, firstBodyElementName, xmlProtocol);
                handleAutoinstantiation();
                if (service == null) {
                    startFault(messageContext, null, null);
                    SoapFaultException fault = new SoapFaultException();
                    fault.setFaultCode(Constants.CLIENT_FAULT_CODE);
                    fault.setFaultReason("no such service");
                    throw new JavaAdaptorException("Service not found.", fault);
                }
            } else {
                handleAutoinstantiation();
                if (service == null) {
                    startFault(messageContext, null, null);
                    startFault(messageContext, null, null);
                    SoapFaultException fault = new SoapFaultException();
                    fault.setFaultCode(Constants.CLIENT_FAULT_CODE);
                    fault.setFaultReason("no such service");
                    throw new JavaAdaptorException("Service not found.", fault);
                }
                if (!selector.isDocumentStyle()) {
                    try {
                        readFirstBodyElementName();
                    } catch (Exception e) {
                        dbg.error(e);
                        startFault(messageContext, null, (methodInfo == null) ? null : methodInfo.requestName);
                        throw e;
                    }
                }
            }
            methodInfo = selector.getMethodInfo();
            portInfo = selector.getPortInfo();
            serviceInfo = selector.getServiceInfo();
            method = selector.getMethod();

            EndpointReference er = new EndpointReference((String) callContext.get("endpoint.reference.address"), portInfo.getPortTypeQName(),
                                                         serviceInfo.getServiceQName(), portInfo.getPortName());
            EffectivePolicy policy = policyManager.getEffectivePolicy(er, (EffectivePolicy) callContext.get("policy.input"));
            callContext.put("policy.input", policy);

            if (!useConfigEncoding) {
                encodingURI = methodInfo.requestMessageEncodingURI;
            }
            callContext.put("wasp.encodingID", encodingId);
            callContext.put("wasp.encodingURI", encodingURI);
            callContext.put("wasp.polymorphism", new Boolean(serviceEndpoint.isPolymorphismEnabled()));

            callContext.put("java.signature", method);
            deserContext = serializationRepository.createDeserializationContext(serviceSerializationID, encodingURI);
            Schema schema = null;
            synchronized (portInfo) {
                if (portInfo.getCorrectSchema() == null) {
                    if (mapElement != null) {
                        schema = getSchemaFromMappingFile(mapElement, serviceSerializationID, encodingURI, portInfo.getEndpointURI());
                    }
                    if (schema == null) {
                        portInfo.prepareSchema(serviceSerializationID, methodInfo.requestMessageEncodingURI);
                        schema = portInfo.getSchema(serviceSerializationID, methodInfo.requestMessageEncodingURI);
                    }
                    portInfo.setCorrectSchema(schema);
                }
                if (!methodInfo.isSchemaCorrect()) {
                    methodInfo.setCorrectSchema(portInfo.getCorrectSchema());
                }
                schema = portInfo.getCorrectSchema();
            }
            deserContext.setSchema(schema, true);
            messageContext.setProperty(JAVA_INVOKER_SCHEMA, schema);
            if (schema.getNamespaces().contains("http://www.w3.org/1999/XMLSchema")) {
                callContext.put("wasp.encodingID", "1999Enc");
            }
            if (useConfigEncoding) {
                fillCallParamsEnc(messageContext);
            } else {
                fillCallParamsXml(messageContext);
            }

            if (async) {
                Class asyncReturnInterface = method.getParameterTypes()[0];
                java.lang.reflect.Method[] methods = asyncReturnInterface.getDeclaredMethods();

                //find setResult method
                int i = 0;
                for (i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("setResult")) {
                        break;
                    }
                }

                if (i != methods.length) {
                    Class[] paramTypes = methods[i].getParameterTypes();
                    if (paramTypes != null && paramTypes.length == 1) {
                        methodReturnType = paramTypes[0];
                    } else {
                        dbg.warn("AsyncReturn implements setResult other than with one parameter!");
                    }
                }
            } else {
                methodReturnType = method.getReturnType();
            }
            if (!selector.isDocumentStyle()) {
                try {
                    rpcReadServiceEnd();
                } catch (Exception e) {
                    dbg.error(e);
                    startFault(messageContext, null, (methodInfo == null) ? null : methodInfo.requestName);
                    throw e;
                }
            }
            readAttachments();
            replaceReferences();
            /*
             *   Do after deserialization tasks
             */
            Iterator i = deserContext.getPostDeserializationHandlers();
            while (i.hasNext()) {
                PostDeserializationHandler h = (PostDeserializationHandler) i.next();
                h.deserializationFinished(deserContext);
            }
            serializationRepository.releaseDeserializationContext(deserContext);
            deserContext = null;
            oneWay = methodInfo.operationType == 1;
            return oneWay;
        } catch (JavaAdaptorException e) {
            throw e;
        } catch (Throwable e) {
            throw new JavaAdaptorException(e);
        }
    }

    public void endInvoke(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext context, Pool javaInvokerPool) throws JavaAdaptorException {
        try {
            this.invokeService();
            if (oneWay) {
                releaseJavaInvoker(javaInvokerPool);
                return;
            }
            this.threadLocals = threadLocals; // Set to thread-locals of end-point

            Schema schema = (Schema) context.getProperty(JAVA_INVOKER_SCHEMA);
            WaspInternalSOAPMessage message = (WaspInternalSOAPMessage) context.getMessage();
            EndpointReference er = new EndpointReference((String) callContext.get("endpoint.reference.address"), portInfo.getPortTypeQName(),
                                                         serviceInfo.getServiceQName(), portInfo.getPortName());
            EffectivePolicy policy = policyManager.getEffectivePolicy(er);
            callContext.put("policy.output", policy);

            if (methodInfo.containsResponseAttachment) {
                message.setAttachmentType(methodInfo.useDime ? "application/dime" : "multipart/related");
            } else {
                message.setAttachmentType(null);
            }
            SOAPPart soapPart = message.getSOAPPart();
            SOAPEnvelope envelope = soapPart.getEnvelope();

            /*
                 * Set the new shining encoding style
                 */
            boolean uddiEncoding = "UDDIClientEncoding".equals(encodingURI);
            setEnvelopePrefixes(serviceEndpoint, message, schema, uddiEncoding);
            SOAPBody body = envelope.getBody();
            boolean soap12operation = message.getXMLProtocol().equals("soap12");
            if (!soap12operation && encodingURI != null && !uddiEncoding) {
                body.addAttribute(soapFactory.createName("encodingStyle", null, "http://schemas.xmlsoap.org/soap/envelope/"), encodingURI);
            }
            LazyFillingTokenizer lazyTokenizer =
                    new LazyFillingTokenizer(new LazySerializationHelper(serviceInfo, schema, message, javaInvokerPool), body);
            message.setLazyFillingTokenizer(lazyTokenizer);
            Tokenizer bodyTokenizer = lazyTokenizer;
            Tokenizer bodyTokenizerWithEnd = new ElementFinalizingTokenizerWrapper(
                    new ElementFinalizingTokenizerWrapper(bodyTokenizer, body), envelope);
            ((SOAPElementContent) body).setContent(bodyTokenizerWithEnd);
            message.startProcessing();
        } catch (SOAPException e) {
            throw new JavaAdaptorException(e);
        } catch (IOException e) {
            throw new JavaAdaptorException(e);
        }
    }


    private void releaseJavaInvoker(Pool pool) {
        args = null;
        returnValue = null;
        pool.release(this);
    }

    void readAttachments() throws IOException {
        Iterator attachmentHolders = deserContext.getRemoteReferences();
        ServerAttachments attachments = null;
        while (attachmentHolders.hasNext()) {
            if (attachments == null) attachments = new ServerAttachments(soapMessage);
            java.util.Map.Entry h = (java.util.Map.Entry) attachmentHolders.next();
            String attachmentId = (String) h.getKey();
            Holder attachmentHolder = (Holder) h.getValue();
            MessageAttachment serverAttachment =
                    createServerAttachment(attachmentHolder.getValueClass(), attachments, attachmentId);
            if (attachmentReferenceClass == null) {
                attachmentReferenceClass = classForName("com.garnetor.wasp.serialization.attachments.AttachmentReference");
            }
            if (attachmentReferenceClass.isAssignableFrom(attachmentHolder.getClass())) {
                MessageAttachment att = (MessageAttachment) attachmentHolder.getObjectValue();
                att.setAttachment(serverAttachment);
            } else {
                if (serverAttachment != null) attachmentHolder.setObjectValue(serverAttachment);
            }
        }
        if (parameterTypes != null) {
            for (int i = 0; i < parameterTypes.length; i++) {
                if (args[i] == null) {
                    if (messageAttachmentClass == null) {
                        messageAttachmentClass = classForName("org.garnetor.wasp.types.MessageAttachment");
                    }
                    if (messageAttachmentClass.isAssignableFrom(parameterTypes[i])) {
                        args[i] = createServerAttachment(parameterTypes[i], null, null);
                    }
                }
            }
        }
        return;
    }

    private static MessageAttachment createServerAttachmentBC(Class attachmentClass, ServerAttachments attachments, String attachmentId) {
        if (bcRequestMessageAttachmentClass == null) {
            bcRequestMessageAttachmentClass = classForName("org.garnetor.wasp.RequestMessageAttachment");
        }
        if (bcRequestMessageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerRequestMessageAttachmentBC(attachments, attachmentId);
        }
        if (bcResponseMessageAttachmentClass == null) {
            bcResponseMessageAttachmentClass = classForName("org.garnetor.wasp.ResponseMessageAttachment");
        }
        if (bcResponseMessageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerResponseMessageAttachmentBC(attachments, attachmentId);
        }
        if (bcMessageAttachmentClass == null) {
            bcMessageAttachmentClass = classForName("org.garnetor.wasp.MessageAttachment");
        }
        if (bcMessageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerMessageAttachmentBC(attachments, attachmentId);
        }
        return null;
    }


    private static MessageAttachment createServerAttachment(Class attachmentClass, ServerAttachments attachments, String attachmentId) {
        MessageAttachment bcServerAttachment = createServerAttachmentBC(attachmentClass, attachments, attachmentId);
        if (bcServerAttachment != null) return bcServerAttachment;

        if (requestMessageAttachmentClass == null) {
            requestMessageAttachmentClass = classForName("org.garnetor.wasp.types.RequestMessageAttachment");
        }
        if (requestMessageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerRequestMessageAttachment(attachments, attachmentId);
        }
        if (responseMessageAttachmentClass == null) {
            responseMessageAttachmentClass = classForName("org.garnetor.wasp.types.ResponseMessageAttachment");
        }
        if (responseMessageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerResponseMessageAttachment(attachments, attachmentId);
        }

        if (messageAttachmentClass == null) {
            messageAttachmentClass = classForName("org.garnetor.wasp.types.MessageAttachment");
        }
        if (messageAttachmentClass.isAssignableFrom(attachmentClass)) {
            return new ServerMessageAttachment(attachments, attachmentId);
        }
        return null;
    }

    /**
         * Read the first body element of envelope
         */
    private void readFirstBodyElementName() throws MessageProcessingException, TokenizerException {
        if (useConfigEncoding) {
            encTokenizer.next();
            firstBodyElementName = encTokenizer.getTokenName();
            firstBodyElementNamespaceURI = encTokenizer.getTokenNamespaceURI();
        } else {
            firstBodyElementName = tokenizer.getLocalName();
            firstBodyElementNamespaceURI = tokenizer.getNamespace();
        }
    }

    private void startFault(SOAPMessageContext messageContext, String operationName, QName input) {
        messageContext.setProperty("xmlAdaptor.operation", operationName);
        messageContext.setProperty("xmlAdaptor.inputQName", input);
    }


    private void handleAutoinstantiation() throws Exception {
        service = selector.getService();
        if (null == instanceID) {
            service = handleAutoInstantiation(service, callContext, registry);
        }
    }

    private Object handleAutoInstantiation(Object service, Map callContext, WSRegistry registry) throws Exception {
        //Handle auto instantiation
        if (serviceEndpoint.isAutomaticallyInstantiated()) {
            InstanceNumberLimitor inl =
                    ((ServiceInstanceImpl) threadLocals.serviceInstanceContext.getServiceInstance()).getInstanceNumberLimitor();
            if (!inl.canCreateInstance()) {
                throw new MessageProcessingException("too many instances");
            }
            service = selector.createService();
            instanceID = registry.registerService(service, false);
            callContext.put("wasp.service.instance.id", instanceID);
        }
        return service;
    }

    private Element getMapping(Class cls) {
        Element mapElement = null;
        synchronized (serviceData) {
            Map serviceMapping = (Map) serviceData.get(WSCONTEXT_SERVICE_MAPPING);
            if (serviceMapping == null) {
                serviceMapping = new HashMap();
                serviceData.put(WSCONTEXT_SERVICE_MAPPING, serviceMapping);
            } else {
                mapElement = (Element) serviceMapping.get(cls);
            }

            if (!serviceMapping.containsKey(cls)) {
                mapElement = WaspSerializationHelper.getMappingFile(service.getClass());
            }
            serviceMapping.put(cls, mapElement);
        }
        return mapElement;
    }

    private XMapMapping readOperationMapping(Element mapElement, Class serviceClass) {
        XMapMapping ret = null;
        synchronized (serviceData) {
            Map operationMapping = (Map) serviceData.get(WSCONTEXT_SERVICE_OPERATION_MAPPING);
            if (operationMapping == null) {
                operationMapping = new HashMap();
                serviceData.put(WSCONTEXT_SERVICE_OPERATION_MAPPING, operationMapping);
            } else {
                ret = (XMapMapping) operationMapping.get(serviceClass);
            }

            if (ret == null) {
                ret = readXMapMapping(mapElement);
            }
            operationMapping.put(serviceClass, ret);
        }
        return ret;
    }

    private XMapMapping readXMapMapping(Element rootElement) {
        if (rootElement == null) {
            return null;
        }
        OperationMapping[] operationMapping = getOperationFromMappingFile(rootElement);
        Element om = ElementHelper.getChildElementByTagName(rootElement, null, "operation-mapping");
        String unwrapped = ElementHelper.getAttribute(om, "unwrapped");
        boolean un = unwrapped != null && unwrapped.equals("true");
        if (unwrapped == null && (operationMapping != null && operationMapping.length > 0)) {
            un = operationMapping[0].unwrapped;
        }
        return new XMapMapping(operationMapping, un);
    }

    private OperationMapping[] getOperationFromMappingFile(Element mappingFile) {
        if (mappingFile == null) {
            return null;
        }
        Element operationMapping = ElementHelper.getChildElementByTagName(mappingFile, null, "operation-mapping");
        if (operationMapping == null) {
            dbg.error("No schema mapping in the mapping file");
            return null;
        }
        Element[] ops = ElementHelper.getChildrenElementsByTagName(operationMapping, null, "operation");
        OperationMapping[] ret = new OperationMapping[ops.length];
        for (int i = 0; i < ops.length; i++) {
            ret[i] = new OperationMapping();
            ret[i].wsdlOperationName = ElementHelper.getAttribute(ops[i], "name");
            ret[i].wsdlInputName = ElementHelper.getAttribute(ops[i], "input");
            ret[i].wsdlOutputName = ElementHelper.getAttribute(ops[i], "output");
            ret[i].javaMethodSignature = ElementHelper.getAttribute(ops[i], "signature");
            try {
                ret[i].javaMethodSignature = new String(Base64.decode(ret[i].javaMethodSignature.getBytes("US-ASCII")), "US-ASCII");
            } catch (Exception e) {
                dbg.error("Bad signature in the mapping file");
                return null;
            }
            ret[i].javaMethodName = ElementHelper.getAttribute(ops[i], "method");
            String unwrapped = ElementHelper.getAttribute(ops[i], "unwrapped");
            ret[i].unwrapped = unwrapped != null && unwrapped.equals("true");
            Element[] faults = ElementHelper.getChildrenElementsByTagName(ops[i], null, "fault");
            ret[i].faults = new OperationMapping.FaultMapping[faults.length];
            if (faults != null && faults.length > 0) {
                for (int j = 0; j < faults.length; j++) {
                    ret[i].faults[j] = new OperationMapping.FaultMapping();
                    ret[i].faults[j].name = ElementHelper.getAttribute(faults[j], "name");
                    ret[i].faults[j].javaType = ElementHelper.getAttribute(faults[j], "java-type");
                }
            }
        }
        return ret;
    }

    private Schema getSchemaFromMappingFile(Element rootElement, String serviceSerializationID, String encodingURI,
                                            String url) throws SchemaException, MalformedURLException {
        SchemaFactory factory = (SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory");
        SchemaParser parser = factory.newSchemaParser();
        Map namespaceURIToLocationMap = serializationRepository.getNamespaceLocationMap(serviceSerializationID, encodingURI);
        parser.setNamespaceLocationMap(namespaceURIToLocationMap);
        Element schemaMapping = ElementHelper.getChildElementByTagName(rootElement, null, "schema-mapping");
        if (schemaMapping == null) {
            dbg.error("No schema mapping in the mapping file");
            return null;
        }
        Element[] schemas = ElementHelper.getChildrenElementsByTagName(schemaMapping, "http://www.w3.org/2001/XMLSchema", "schema");
        for (int i = 0; i < schemas.length; i++) {
            parser.parse(schemas[i], new Endpoint(url));
        }
        parser.resolve();
        return parser.getSchema();
    }

    boolean fillCallParamsEnc(SOAPMessageContext messageContext) throws Exception {
        try {
            parameterTypes = method.getParameterTypes();
            args = new Object[parameterTypes.length];
            int argOffset = 0;
            if (parameterTypes.length > 0) {
                if (asyncReturnClass == null) {
                    asyncReturnClass = classForName("org.garnetor.wasp.types.AsyncReturn");
                }
                if (asyncReturnClass.isAssignableFrom(parameterTypes[0])) {
                    argOffset = 1;
                    async = true;
                    asyncReturn = new AsyncReturnImpl(args);
                    if (asyncReturnClass == null) {
                        asyncReturnClass = classForName("org.garnetor.wasp.types.AsyncReturn");
                    }
                    args[0] = asyncReturnClass.equals(parameterTypes[0]) ? asyncReturn :
                              Proxy.newProxyInstance(parameterTypes[0].getClassLoader(), new Class[] {asyncReturnClass == null ?
                                                                                                      (asyncReturnClass =
                                               classForName("org.garnetor.wasp.types.AsyncReturn")) : asyncReturnClass,
                                                                                                      parameterTypes[0]},
                                    asyncReturn);
                }
            }
            for (int i = argOffset; i < parameterTypes.length; i++) {
                if (JaxRPC.isHolder(parameterTypes[i])) {
                    args[i] = parameterTypes[i].newInstance();
                }
            }
            deserContext.setClassLoader(service.getClass().getClassLoader());
            int tok = -1;
            if (methodInfo.rpcOperation) {
                tok = encTokenizer.getCurrentToken();
                if (tok == 4) {
                    return true;
                }
                if (tok != 1) {
                    throw new MessageProcessingException("Bad SOAP call - no operation");
                }
                tok = encTokenizer.next();
            } else {
                // move to first parameter
                tok = encTokenizer.next();
            }
            while (!(methodInfo.rpcOperation && tok == 2) &&
                   !(!methodInfo.rpcOperation && tok == 0)) {
                String paramName = encTokenizer.getTokenName();
                int argPos;
                for (argPos = 0; argPos < methodInfo.parts.length; argPos++) {
                    if (methodInfo.parts[argPos].inSchemaElement != null) {
                        if (paramName.equals(methodInfo.parts[argPos].inSchemaElement.getName().getLocalPart())) {
                            break;
                        }
                    } else {
                        if (paramName.equals(methodInfo.parts[argPos].partName)) {
                            break;
                        }
                    }
                }
                if (argPos == methodInfo.parts.length) {
                    paramName = WaspSerializationHelper.mapElementName(paramName);
                    for (argPos = 0; argPos < methodInfo.parts.length; argPos++) {
                        if (methodInfo.parts[argPos].inSchemaElement != null) {
                            if (paramName.equals(methodInfo.parts[argPos].inSchemaElement.getName().getLocalPart())) {
                                break;
                            }
                        } else {
                            if (paramName.equals(methodInfo.parts[argPos].partName)) {
                                break;
                            }
                        }
                    }
                    if (argPos == methodInfo.parts.length) {
                        throw new BadArgumentsException("Unmatched in parameter " + paramName +
                                                        " in SOAP call. Declared parameters : " + formatParameters(methodInfo));
                    }
                }
                Type type = methodInfo.parts[argPos].inSchemaType;
                Member element = methodInfo.parts[argPos].inSchemaElement;
                Class paramType = parameterTypes[argPos + argOffset];
                boolean holder = false;
                if (args[argPos + argOffset] != null) {
                    paramType = JaxRPC.getHolderValueClass(args[argPos + argOffset]);
                    holder = true;
                }
                if (methodInfo.parts[argPos].partType == 2) {
                    throw new BadArgumentsException("Client sent in an output parameter");
                }
                if (holder) {
                    WaspSerializationHelper.deserializeHolder(encTokenizer, args[argPos + argOffset], deserContext, type, element);
                } else {
                    args[argPos + argOffset] = WaspSerializationHelper.deserialize(encTokenizer, paramType, deserContext,
                                                                                   type, element);
                }
                tok = encTokenizer.next();
            } // while !STRUCT_END
            return true;
        } catch (Exception e) {
            dbg.info(e);
            startFault(messageContext, firstBodyElementName, (methodInfo == null) ? null : methodInfo.requestName);
            throw e;
        }
    }

    private static String formatParameters(SOAPMethodInfo methodInfo) {
        StringBuffer out = new StringBuffer();
        boolean comma = false;
        for (int i = 0; i < methodInfo.parts.length; i++) {
            if (methodInfo.parts[i].partType != 2) {
                if (comma) {
                    out.append(", ");
                } else {
                    comma = true;
                }
                out.append(methodInfo.parts[i].partName);
                if (methodInfo.parts[i].inSchemaElement != null) {
                    out.append('[');
                    out.append(methodInfo.parts[i].inSchemaElement.getName());
                    out.append(']');
                }
            }
        }
        return out.toString();
    }

    boolean fillCallParamsXml(SOAPMessageContext messageContext) throws Exception {
        try {
            parameterTypes = method.getParameterTypes();
            args = new Object[parameterTypes.length];
            int argOffset = 0;
            if (parameterTypes.length > 0) {
                if (asyncReturnClass == null) {
                    asyncReturnClass = classForName("org.garnetor.wasp.types.AsyncReturn");
                }
                if (asyncReturnClass.isAssignableFrom(parameterTypes[0])) {
                    argOffset = 1;
                    async = true;
                    asyncReturn = new AsyncReturnImpl(args);
                    if (asyncReturnClass == null) {
                        asyncReturnClass = classForName("org.garnetor.wasp.types.AsyncReturn");
                    }
                    args[0] = asyncReturnClass.equals(parameterTypes[0]) ? asyncReturn :
                              Proxy.newProxyInstance(parameterTypes[0].getClassLoader(), new Class[] {asyncReturnClass == null ?
                                                                                                      (asyncReturnClass =
                                               classForName("org.garnetor.wasp.types.AsyncReturn")) : asyncReturnClass,
                                                                                                      parameterTypes[0]},
                                    asyncReturn);
                }
            }
            for (int i = argOffset; i < parameterTypes.length; i++) {
                if (JaxRPC.isHolder(parameterTypes[i])) {
                    args[i] = parameterTypes[i].newInstance();
                }
            }
            ClassLoader serviceCL = service.getClass().getClassLoader();
            deserContext.setClassLoader(serviceCL);
            Thread.currentThread().setContextClassLoader(serviceCL);

            int tok = tokenizer.currentState();
            if (methodInfo.rpcOperation) {
                if (tok != Tokenizer.START_TOKEN) {
                    throw new MessageProcessingException("Bad SOAP call - no operation");
                }
                tok = SerializationHelper.nextNonWhitespace(tokenizer);
            } else {
                if (methodInfo.inWrapperQName != null) {
                    tok = SerializationHelper.nextNonWhitespace(tokenizer);
                }
            }

            SOAPMethodInfo.RequiredElements requiredElements = null;
            SOAPMethodInfo.RequiredElements.Invocation invocation = null;
            if (encodingURI == null && !methodInfo.rpcOperation) {
                requiredElements = methodInfo.getRequiredInElements();
                invocation = requiredElements.newInvocation();
            }
            while (tok != Tokenizer.END_TOKEN) {
                String paramName = tokenizer.getLocalName();
                String partNamespace = tokenizer.getNamespace();

                QName elementQName = new QName(partNamespace, paramName);
                if (encodingURI == null && !methodInfo.rpcOperation) {
                    tokenizer.readToken(token);
                    boolean nillable = false;
                    for (int i = 0; i < token.getAttributeCount(); i++) {
                        Attribute attribute = token.getAttribute(i);
                        if (attribute.localName.equals("nil") && attribute.value.equals("true")) {
                            invocation.nillElement(elementQName);
                            nillable = true;
                            break;
                        }
                    }
                    if (!nillable) {
                        invocation.notNillElement(elementQName);
                    }
                }

                int argPos;
                for (argPos = 0; argPos < methodInfo.parts.length; argPos++) {
                    if (methodInfo.parts[argPos].inSchemaElement != null) {
                        if (paramName.equals(methodInfo.parts[argPos].inSchemaElement.getName().getLocalPart())) {
                            break;
                        }
                    } else {
                        if (paramName.equals(methodInfo.parts[argPos].partName)) {
                            break;
                        }
                    }
                }
                if (argPos == methodInfo.parts.length) {
                    paramName = WaspSerializationHelper.mapElementName(paramName);
                    for (argPos = 0; argPos < methodInfo.parts.length; argPos++) {
                        if (methodInfo.parts[argPos].inSchemaElement != null) {
                            if (paramName.equals(methodInfo.parts[argPos].inSchemaElement.getName().getLocalPart())) {
                                break;
                            }
                        } else {
                            if (paramName.equals(methodInfo.parts[argPos].partName)) {
                                break;
                            }
                        }
                    }
                    if (argPos == methodInfo.parts.length) {
                        throw new BadArgumentsException("Unmatched in parameter " + paramName +
                                                        " in SOAP call. Declared parameters : " + formatParameters(methodInfo));
                    }
                }
                Type type = methodInfo.parts[argPos].inSchemaType;
                Member element = methodInfo.parts[argPos].inSchemaElement;
                Class paramType = parameterTypes[argPos + argOffset];
                boolean holder = false;
                if (args[argPos + argOffset] != null) {
                    if (JaxRPC.isHolder(args[argPos + argOffset])) {
                        paramType = JaxRPC.getHolderValueClass(args[argPos + argOffset]);
                        holder = true;
                    }
                }
                if (methodInfo.parts[argPos].partType == 2) {
                    throw new BadArgumentsException("Client sent in an output parameter");
                }
                if (holder) {
                    WaspSerializationHelper.deserializeHolder(tokenizer, args[argPos + argOffset], deserContext, type, element);
                } else {
                    args[argPos + argOffset] = WaspSerializationHelper.deserialize(tokenizer, paramType, deserContext, type, element);
                }
                tok = SerializationHelper.nextNonWhitespace(tokenizer);
            } // while !STRUCT_END

            if (encodingURI == null && !methodInfo.rpcOperation) {
                invocation.endInvocation();
            }

            if (!methodInfo.rpcOperation) {
                if (methodInfo.inWrapperQName != null) {
                    tok = SerializationHelper.nextNonWhitespace(tokenizer);
                }
            }
            return true;
        } catch (Exception e) {
            dbg.info(e.getMessage(), e);
            startFault(messageContext, firstBodyElementName, (methodInfo == null) ? null : methodInfo.requestName);
            throw e;
        }
    }

    private void rpcReadServiceEnd() throws MessageProcessingException, TokenizerException, IOException, SchemaException {
        if (useConfigEncoding) {
            int tok = encTokenizer.next();
            deserializeReferencesEnc(encTokenizer, deserContext, tok);
        } else {
            int tok = SerializationHelper.nextNonWhitespace(tokenizer);
            deserializeReferencesXml(tokenizer, deserContext, tok);
        }
        deserContext.resolveLocalReferences();
    }

    private void deserializeReferencesXml(Tokenizer tokenizer, DeserializationContext deserContext, int tok)
            throws MessageProcessingException, TokenizerException, IOException {
        List cachingTokenizers = null;
        Token currentToken = TokenPool.getToken();
        while (!(tok == Tokenizer.END_TOKEN || tok == Tokenizer.END_DOCUMENT)) {
            tokenizer.readToken(currentToken);
            String id = SerializationHelper.getId(currentToken);
            if (id == null) {
                throw new RuntimeException(
                        "no id for element {" + tokenizer.getNamespace() + "}" + tokenizer.getLocalName());
            }
            Class deserializationClass = deserContext.getReferencedClass(id);
            if (deserializationClass == null) {
                CachingTokenizer et = new CachingTokenizer(tokenizer);
                //read all to memory
                et.fillCache();
                if (cachingTokenizers == null) {
                    cachingTokenizers = new LinkedList();
                }
                cachingTokenizers.add(et);
            } else {
                deserializeOneReference(deserContext, tokenizer, currentToken, deserializationClass, id);
            }
            tok = SerializationHelper.nextNonWhitespace(tokenizer);
        } // while references ...
        boolean somethingDeserialized = true;
        if (cachingTokenizers != null) {
            //try deserialize cached ones
            while (cachingTokenizers.size() > 0 && somethingDeserialized) {
                somethingDeserialized = false;
                Iterator i = cachingTokenizers.iterator();
                while (i.hasNext()) {
                    Tokenizer cachedTokenizer = (Tokenizer) i.next();
                    cachedTokenizer.readToken(currentToken);
                    String id = SerializationHelper.getId(currentToken);
                    Class deserializationClass = deserContext.getReferencedClass(id);
                    if (deserializationClass == null) {
                        continue;
                    }
                    deserializeOneReference(deserContext, cachedTokenizer, currentToken, deserializationClass, id);
                    somethingDeserialized = true;
                    i.remove();
                }
            }
            if (cachingTokenizers.size() > 0) {
                ((Tokenizer) cachingTokenizers.get(0)).readToken(currentToken);
                throw new RuntimeException("No reference for id " + SerializationHelper.getId(currentToken));
            }
        }
        TokenPool.releaseToken(currentToken);
    }


    private void deserializeReferencesEnc(EncodingTokenizer tokenizer, DeserializationContext deserContext, int tok)
            throws MessageProcessingException, IOException, SchemaException {
        List cachingTokenizers = null;
        while (!(tok == 0 || tok == 2)) {
            String id = tokenizer.getID();
            if (id == null) {
                throw new RuntimeException(
                        "no id for element {" + tokenizer.getTokenNamespaceURI() + "}" + tokenizer.getTokenName());
            }
            Class deserializationClass = deserContext.getReferencedClass(id);
            if (deserializationClass == null) {
                CachedEncodingTokenizer et = new CachedEncodingTokenizer();
                et.fill(tokenizer);
                if (cachingTokenizers == null) {
                    cachingTokenizers = new LinkedList();
                }
                cachingTokenizers.add(et);
                tok = tokenizer.getCurrentToken();
            } else {
                deserializeOneReference(deserContext, tokenizer, deserializationClass, id);
                tok = tokenizer.next();
            }
        } // while references ...
        boolean somethingDeserialized = true;
        if (cachingTokenizers != null) {
            //try deserialize cached ones
            while (cachingTokenizers.size() > 0 && somethingDeserialized) {
                somethingDeserialized = false;
                Iterator i = cachingTokenizers.iterator();
                while (i.hasNext()) {
                    EncodingTokenizer cachedTokenizer = (EncodingTokenizer) i.next();
                    String id = cachedTokenizer.getID();
                    Class deserializationClass = deserContext.getReferencedClass(id);
                    if (deserializationClass == null) {
                        continue;
                    }
                    deserializeOneReference(deserContext, cachedTokenizer, deserializationClass, id);
                    somethingDeserialized = true;
                    i.remove();
                }
            }
            if (cachingTokenizers.size() > 0) {
                throw new RuntimeException("No reference for id " + ((EncodingTokenizer) cachingTokenizers.get(0)).getID());
            }
        }
    }

    private void deserializeOneReference(DeserializationContext deserContext, Tokenizer tokenizer, Token currentToken,
                                         Class deserializationClass, String id) throws DeserializationException, MessageProcessingException {
        Type type = deserContext.getReferencedSchemaType(id);
        Member m;
        try {
            m = new Member(new QName(tokenizer.getNamespace(), tokenizer.getLocalName()), type);
            WaspSerializationHelper.deserialize(tokenizer, deserializationClass, deserContext, type, m);
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    private void deserializeOneReference(DeserializationContext deserContext, EncodingTokenizer tokenizer, Class deserializationClass,
                                         String id) throws DeserializationException, MessageProcessingException {
        Type type = deserContext.getReferencedSchemaType(id);
        Member m;
        m = new Member(new QName(tokenizer.getTokenNamespaceURI(), tokenizer.getTokenName()), type);
        try {
            WaspSerializationHelper.deserialize(tokenizer, deserializationClass, deserContext, type, m);
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    private void replaceReferences() {
        if (this.args == null) {
            return;
        }
        for (int i = 0; i < this.args.length; i++) {
            if (this.args[i] instanceof Reference) {
                this.args[i] = ((Reference) this.args[i]).getObjectValue();
            }
        }
    }

    boolean invokeService() throws JavaServiceException {
        returnValue = null;
        try {
            ServiceMediator[] medsArray = serviceEndpoint.getMediatorsAsArray();
            mediators = new ArrayList(medsArray.length);
            for (int i = 0; i < medsArray.length; i++) {
                mediators.add(medsArray[i]);
            }
            if (async) {
                Thread workThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (mediators != null && mediators.size() > 0) {
                                PrivilegedExceptionAction actionToRun = new PrivilegedExceptionAction() {
                                    public Object run() throws Exception {
                                        try {
                                            method.invoke(service, args);
                                        } catch (IllegalAccessException e) {
                                            Method accessible = getAccessibleVariant(method);
                                            if (accessible == null) {
                                                throw e;
                                            }
                                            accessible.invoke(service, args);
                                        }
                                        return null;
                                    }
                                };
                                Iterator medsIt = mediators.iterator();
                                ((ServiceMediator) medsIt.next()).invoke(actionToRun, serviceEndpoint.getPath(), method,
                                                                         new QName(
                                                                                 portInfo.getPortTypeQName().getNamespaceURI(),
                                                                                 methodInfo.operationName),
                                                                         medsIt);
                            } else {
                                try {
                                    method.invoke(service, args);
                                } catch (IllegalAccessException e) {
                                    Method accessible = getAccessibleVariant(method);
                                    if (accessible == null) {
                                        throw e;
                                    }
                                    accessible.invoke(service, args);
                                }
                            }
                        } catch (Exception e) {
                            if (!asyncReturn.isFinished()) {
                                asyncReturn.throwException(e);
                            } else {
                                dbg.error("Unreportable exception in async call", e);
                            }
                        }
                    }
                });
                workThread.start();
                asyncReturn.waitForFinish();
                returnValue = asyncReturn.getReturnValue();
            } else {
                if (mediators != null && mediators.size() > 0) {
                    PrivilegedExceptionAction actionToRun = new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            try {
                                returnValue = method.invoke(service, args);
                            } catch (IllegalAccessException e) {
                                Method accessible = getAccessibleVariant(method);
                                if (accessible == null) {
                                    throw e;
                                }
                                returnValue = accessible.invoke(service, args);
                            }
                            return null;
                        }
                    };
                    Iterator medsIt = mediators.iterator();
                    ((ServiceMediator) medsIt.next()).invoke(actionToRun, serviceEndpoint.getPath(), method,
                                                             new QName(portInfo.getPortTypeQName().getNamespaceURI(),
                                                                       methodInfo.operationName), medsIt);
                } else {
                    try {
                        returnValue = method.invoke(service, args);
                    } catch (IllegalAccessException e) {
                        Method accessible = getAccessibleVariant(method);
                        if (accessible == null) {
                            throw e;
                        }
                        returnValue = accessible.invoke(service, args);
                    }
                }
            }
        } catch (Throwable e) {
            ServiceInstanceImpl instance = (ServiceInstanceImpl) threadLocals.serviceInstanceContext.getServiceInstance();
            Category cat = instance.getDebugCategory();
            Throwable el = (e instanceof InvocationTargetException) ? ((InvocationTargetException) e).getTargetException() : e;
            String message = el.getMessage() == null ? "has thrown an application exception." : el.getMessage();
            cat.warn(message, el);
            startFault(messageContext, firstBodyElementName, (methodInfo.requestName));
            throw new JavaServiceException(e);
        }
        return true;
    }

    private static Method getAccessibleVariant(Method method) {
        return getAccessibleVariant(method, method.getDeclaringClass());
    }

    private static Method getAccessibleVariant(Method method, Class clazz) {
        if (clazz == null) {
            return null;
        }
        int modifiers = clazz.getModifiers();
        if (Modifier.isPublic(modifiers)) {
            try {
                return clazz.getDeclaredMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
            }
        }
        Method retval = getAccessibleVariant(method, clazz.getSuperclass());
        if (retval != null) {
            return retval;
        }
        Class[] ifaces = clazz.getInterfaces();
        for (int i = 0; i < ifaces.length; i++) {
            retval = getAccessibleVariant(method, ifaces[i]);
            if (retval != null) {
                return retval;
            }
        }
        return null;
    }


    /**
     * Start serializing fault to response.
     * Returns true on success, false if it couldn't.
     */
    public boolean startFault(CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint,
                              Throwable e, Pool javaInvokerPool) {
        boolean ret = false;
        try {
            if (methodInfo == null) {
                return false; // Could not invoke it
            }
            Schema schema = (Schema) messageContext.getProperty(JAVA_INVOKER_SCHEMA);
            if (schema == null) {
                return false; // No schema available
            }
            FaultSerializationHelper faultHelper =
                    new FaultSerializationHelper(serializationRepository, encodingRepository, methodInfo, schema, serviceSerializationID,
                                                 encodingId, encodingURI, useConfigEncoding, doMultirefs);
            ret = faultHelper.startFault(this, threadLocals, messageContext, serviceEndpoint, e);
        } catch (Exception e1) {
            dbg.warn("Unable to serialize exception: " + e.getClass() + ":" + e + " according to WSDL. Cause by:", e1);
            ret = false;
        }
        releaseJavaInvoker(javaInvokerPool);
        return ret;
    }

    public void setEnvelopePrefixes(ServiceEndpointImpl serviceEndpoint,
                                    WaspInternalSOAPMessage message, Schema schema,
                                    boolean uddiEncoding) throws SOAPException, IOException {
        if (!uddiEncoding) {
            if (Boolean.TRUE.equals(serviceEndpoint.getNamespaceOptimization())) {
                boolean writeNamespaces = !methodInfo.isVoid();
                Set namespaces = schema.getNamespaces();
                message.writeNamespaces(methodInfo, namespaces, writeNamespaces);
                EnvelopeOutCache.prepareOutput(message, namespaces, methodInfo, writeNamespaces);
            }
        } else {
            doMultirefs = false;
            message.setEnvelopePrefix("");
        }
    }

    private class LazySerializationHelper implements LazyFillingTokenizer.Filler {
        private Schema schema;
        private WaspSOAPMessage response;
        private Pool javaInvokerPool;

        public LazySerializationHelper(SOAPServiceInfo serviceInfo, Schema schema, SOAPMessage response, Pool javaInvokerPool) {
            this.schema = schema;
            this.response = (WaspSOAPMessage) response;
            this.javaInvokerPool = javaInvokerPool;
        }

        public void fillTokenWriter(TokenWriter writer) throws IOException, TokenizerException {
            try {
                SerializationContext serContext = serializationRepository.createSerializationContext
                        (serviceSerializationID, encodingURI);
                serContext.clearMultirefs();
                serContext.setSchema(schema, true);
                int argOffset = async ? 1 : 0;
                if (doMultirefs) {
                    if (methodInfo.returnValuePart != null) {
                        try {
                            // an Element is not a reference
                            if (!(returnValue instanceof Element)) {
                                WaspSerializationHelper.grabReferences(returnValue, serContext,
                                                                       methodInfo.returnValuePart.outSchemaElement,
                                                                       methodInfo.returnValuePart.outSchemaType,
                                                                       new QName(null, methodInfo.returnValuePart.partName));
                            }
                        } catch (Exception e) {
                            throw new RuntimeWrappedException(
                                    new WSDLException("OTHER_ERROR", "Exception in parsing types", e));
                        }
                    }
                    int argPos = argOffset;
                    boolean hasReturnValueAsArgument =
                            (method.getReturnType() != void.class) &&
                            (method.getReturnType() != (voidClass == null ? (voidClass = classForName("java.lang.Void")) : voidClass)) &&
                            methodInfo.returnValuePart == null;
                    for (int i = 0; i < methodInfo.parts.length; i++) {
                        SOAPMethodInfo.PartInfo part = methodInfo.parts[i];
                        if (part.partType != 1) {
                            if (part.partType == 2) {
                                if (hasReturnValueAsArgument) {
                                    hasReturnValueAsArgument = false;
                                    // an Element is not a reference
                                    if (!(returnValue instanceof Element)) {
                                        WaspSerializationHelper.grabReferences(returnValue, serContext, part.outSchemaElement,
                                                                               part.outSchemaType,
                                                                               new QName(null, part.partName));
                                    }
                                    continue;
                                }
                            }
                            if (JaxRPC.isHolder(args[argPos].getClass())) {
                                Object val = JaxRPC.getHolderValue(args[argPos]);
                                // an Element is not a reference
                                if (!(val instanceof Element)) {
                                    WaspSerializationHelper.grabReferences(val, serContext, part.outSchemaElement,
                                                                           part.outSchemaType,
                                                                           new QName(null, part.partName));
                                }
                            } else {
                                WaspSerializationHelper.grabReferences(returnValue, serContext, part.outSchemaElement, part.outSchemaType,
                                                                       new QName(null, part.partName));
                            }
                        }
                        argPos += 1;
                    }
                }
                if (methodInfo.responseMessageEncodingURI != null) {
                    serializeResponseEnc(serContext, writer);
                } else {
                    serializeResponseXml(serContext, writer);
                }
                // run the post-serialization handlers
                Iterator i = serContext.getPostSerializationHandlers();
                while (i.hasNext()) {
                    PostSerializationHandler h = (PostSerializationHandler) i.next();
                    h.serializationFinished(serContext);
                }
                Iterator attachments = serContext.getAttachments();
                int part = -1;
                int size = methodInfo.parts.length;
                if (attachments != null) {
                    while (attachments.hasNext()) {
                        MessageAttachment att = (MessageAttachment) attachments.next();
                        SOAPMethodInfo.PartInfo partInfo = null;
                        if (part == -1) {
                            if ((methodInfo.returnValuePart != null) && methodInfo.returnValuePart.isAttachment) {
                                partInfo = methodInfo.returnValuePart;
                            }
                            part++;
                        }
                        if (partInfo == null) {
                            for (; part < size; part++) {
                                if (methodInfo.parts[part].isAttachment) {
                                    partInfo = methodInfo.parts[part];
                                    break;
                                }
                            }
                        }
                        String contentType = att.getContentType();
                        if (contentType == null && partInfo != null) contentType = partInfo.mimeType;
                        if (contentType == null) contentType = "application/octet-stream";
                        InputStream is = att.getData();
                        if (serverMessageAttachmentClass == null) {
                            serverMessageAttachmentClass =
                                    classForName("com.garnetor.wasp.server.adaptor.ServerMessageAttachment");
                        }
                        if (serverMessageAttachmentClass.isAssignableFrom(att.getClass())) {
                            if (!((ServerMessageAttachment) att).useForOutput) {
                                is = new ByteArrayInputStream(new byte[0]);
                                att.setData(is);
                            }
                        }

                        if (serverMessageAttachmentBCClass == null) {
                            serverMessageAttachmentBCClass =
                                    classForName("com.garnetor.wasp.server.adaptor.ServerMessageAttachmentBC");
                        }
                        if (serverMessageAttachmentBCClass.isAssignableFrom(att.getClass())) {
                            if (!((ServerMessageAttachmentBC) att).att.useForOutput) {
                                is = new ByteArrayInputStream(new byte[0]);
                                att.setData(is);
                            }
                        }
                        if (is == null) {
                            if (bcResponseMessageAttachmentClass == null) {
                                bcResponseMessageAttachmentClass = classForName("org.garnetor.wasp.ResponseMessageAttachment");
                            }
                            if (bcResponseMessageAttachmentClass.isAssignableFrom(att.getClass()) ||
                                (responseMessageAttachmentClass == null
                                 ? (responseMessageAttachmentClass = classForName("org.garnetor.wasp.types.ResponseMessageAttachment"))
                                 : responseMessageAttachmentClass).isAssignableFrom(att.getClass())) {
                                throw new IOException("ResponseMessageAttachment should have seted data");
                            }
                            is = new ByteArrayInputStream(new byte[0]);
                            att.setData(is);
                        }
                        AttachmentPart attachment = response.createAttachmentPart(is, contentType);
                        String aux = att.getContentId();
                        if (aux != null) {
                            attachment.setContentId(aux);
                        }
                        aux = att.getContentLocation();
                        if (aux != null) {
                            attachment.setContentLocation(aux);
                        }
                        response.addAttachmentPart(attachment);
                    }
                }
                serializationRepository.releaseSerializationContext(serContext);
                serContext = null;
            } catch (Exception e) {
                throw new RuntimeWrappedException(e);
            } finally {
                releaseJavaInvoker(javaInvokerPool);
            }
        }

        private void serializeResponseXml(SerializationContext serContext, TokenWriter writer)
                throws IOException, MessageCreatingException, javax.wsdl.WSDLException, IllegalAccessException {

            boolean soap12operation = response.getXMLProtocol().equals("soap12");
            if (methodInfo.rpcOperation) {
                writer.enter(methodInfo.responseName.getNamespaceURI(), methodInfo.responseName.getLocalPart());
            } else {
                doMultirefs = false;

                if (methodInfo.outWrapperQName != null) {
                    writer.enter(methodInfo.outWrapperQName.getNamespaceURI(), methodInfo.outWrapperQName.getLocalPart());
                }
            }
            if (soap12operation && encodingURI != null) {
                writer.writeAttribute(Namespaces.SOAP12_ENV_NS, "encodingStyle", encodingURI);
            }
            int retPos = -1;
            if ((methodReturnType != null) && ((methodReturnType != (voidClass == null ? (voidClass =
                    classForName("java.lang.Void")) :
                    voidClass)) && (methodReturnType != void.class))) {
                if (methodInfo.returnValuePart == null) {
                    for (int i = 0; i < methodInfo.parts.length; i++) {
                        SOAPMethodInfo.PartInfo part = methodInfo.parts[i];
                        if (part.partType != 1) {
                            retPos = i;
                            QName retTypeName = methodInfo.parts[i].outSchemaType.getName();
                            // Now write every member of value
                            if (methodInfo.rpcOperation) {
                                if (returnValue != null) {
                                    WaspSerializationHelper.writeParam(writer, returnValue, methodInfo.parts[i], serContext, retTypeName,
                                                                       new QName(null, methodInfo.parts[i].partName), false);
                                }
                            } else {
                                QName retName = methodInfo.parts[i].outSchemaElement.getName();
                                WaspSerializationHelper.writeParam(writer, returnValue, methodInfo.parts[i], serContext, retTypeName,
                                                                   retName, false);
                            }
                            break;
                        }
                    }
                } else {
                    QName retTypeName = methodInfo.returnValuePart.outSchemaType.getName();
                    // Now write every member of value
                    if (methodInfo.rpcOperation) {
                        if (returnValue != null) {
                            QName targetQName = null;
                            if (methodInfo.responseMessageEncodingURI != null) {
                                targetQName = new QName(null, methodInfo.returnValuePart.partName);
                            } else {
                                if (methodInfo.returnValuePart.outSchemaElement != null) {
                                    targetQName = methodInfo.returnValuePart.outSchemaElement.getName();
                                } else {
                                    targetQName = new QName(null, methodInfo.returnValuePart.partName);
                                }
                            }
                            WaspSerializationHelper
                                    .writeParam(writer, returnValue, methodInfo.returnValuePart, serContext, retTypeName, targetQName,
                                                false);
                            if (soap12operation) {
                                writer.enter(RETURN_VALUE_POINTER_NAMESPACE, RETURN_VALUE_POINTER_NAME);
                                String namespaceURI = targetQName.getNamespaceURI();
                                if (namespaceURI == null || namespaceURI.length() == 0) {
                                    writer.writeContent(targetQName.getLocalPart());
                                } else {
                                    String prefix = writer.getPrefixForNamespace(targetQName.getNamespaceURI());
                                    if (prefix == null || prefix.length() == 0) {
                                        prefix = "";
                                    } else {
                                        prefix += ":";
                                    }
                                    writer.writeContent(prefix + targetQName.getLocalPart());
                                }
                                writer.leave();
                            }
                        }
                    } else {
                        if (methodInfo.returnValuePart.outSchemaElement != null) {
                            QName retName = methodInfo.returnValuePart.outSchemaElement.getName();
                            WaspSerializationHelper.writeParam(writer, returnValue, methodInfo.returnValuePart, serContext, retTypeName,
                                                               retName, false);
                        } else {
                            throw new MessageCreatingException(
                                    "In <document> call, you have to specify <element> for each message part. <type> is not supported.");
                        }
                    }
                }
            }
            int argOffset = async ? 1 : 0;
            for (int i = 0; i < methodInfo.parts.length; i++) {
                if (i != retPos) {
                    SOAPMethodInfo.PartInfo part = methodInfo.parts[i];
                    if (part.partType != 1) {
                        QName retTypeName = part.outSchemaType.getName();
                        int idx = i;
                        if (retPos >= 0) {
                            if (i > retPos) {
                                idx -= 1;
                            }
                        }
                        if (args[idx + argOffset] != null) {
                            if (JaxRPC.isHolder(args[idx + argOffset].getClass())) {
                                Object value = JaxRPC.getHolderValue(args[idx + argOffset]);
                                if (methodInfo.rpcOperation) {
                                    if (value != null) {
                                        WaspSerializationHelper
                                                .writeParam(writer, value, part, serContext, retTypeName, new QName(null, part.partName),
                                                            false);
                                    }
                                } else {
                                    QName retName = part.outSchemaElement.getName();
                                    WaspSerializationHelper.writeParam(writer, value, part, serContext, retTypeName, retName, false);
                                }
                            } else {
                                if (!methodInfo.rpcOperation || args[idx + argOffset] != null) {
                                    WaspSerializationHelper
                                            .writeParam(writer, args[idx + argOffset], part, serContext, retTypeName,
                                                        new QName(null, part.partName), false);
                                }
                            }
                        }
                    }
                }
            }
            if (methodInfo.rpcOperation) {
                writer.leave();
            } else {
                if (methodInfo.outWrapperQName != null) {
                    writer.leave();
                }
            }
            // Now write the references
            if (doMultirefs) {
                Iterator i = ((MultirefHandler) serContext).getReferencesIterator();
                while (i.hasNext()) {
                    serContext.setSerializingMultirefs(true);
                    MultirefHandler.MultirefHolder holder = (MultirefHandler.MultirefHolder) i.next();
                    if (holder.id == null) continue;
                    try {
                        SchemaContext.State state = serContext
                                .putSchemaConstruct(new Member(new QName(null, "reference"), holder.schemaType, true));
                        SerializationHelper.serialize(writer, holder.value, serContext);
                        serContext.leave(state);
                    } catch (Exception e) {
                        throw new javax.wsdl.WSDLException("OTHER_ERROR", "Exception in parsing types", e);
                    }
                }
            }
            writer.flush();
        }

        private void serializeResponseEnc(SerializationContext serContext, TokenWriter w) throws IOException, MessageCreatingException,
                                                                                                 javax.wsdl.WSDLException, NoSuchEncodingException {
            EncodingTokenWriter writer = encodingRepository.getEncodingTokenWriter(encodingId, encodingURI);
            writer.setTokenWriter(w);
            if (methodInfo.rpcOperation) {
                writer.writeStructureStart(methodInfo.responseName, null, null, null);
            } else {
                doMultirefs = false;
            }
            boolean soap12operation = response.getXMLProtocol().equals("soap12");
            if (soap12operation) {
                serContext.setMultirefsInline(true);
            }
            int retPos = -1;
            if ((methodReturnType != null) && ((methodReturnType != (voidClass == null ? (voidClass =
                    classForName("java.lang.Void")) :
                    voidClass)) && (methodReturnType != void.class))) {
                if (methodInfo.returnValuePart == null) {
                    for (int i = 0; i < methodInfo.parts.length; i++) {
                        SOAPMethodInfo.PartInfo part = methodInfo.parts[i];
                        if (part.partType != 1) {
                            retPos = i;
                            QName retTypeName = methodInfo.parts[i].outSchemaType.getName();
                            // Now write every member of value
                            if (methodInfo.rpcOperation) {
                                WaspSerializationHelper.writeParam(writer, returnValue, methodInfo.parts[i], serContext, retTypeName,
                                                                   new QName(null, methodInfo.parts[i].partName), false);
                            } else {
                                QName retName = methodInfo.parts[i].outSchemaElement.getName();
                                WaspSerializationHelper.writeParam(writer, returnValue, methodInfo.parts[i], serContext, retTypeName,
                                                                   retName, false);
                            }
                            break;
                        }
                    }
                } else {
                    QName retTypeName = methodInfo.returnValuePart.outSchemaType.getName();
                    // Now write every member of value
                    if (methodInfo.rpcOperation) {
                        QName retName = new QName(null, methodInfo.returnValuePart.partName);
                        WaspSerializationHelper
                                .writeParam(writer, returnValue, methodInfo.returnValuePart, serContext, retTypeName, retName, false);
                        if (soap12operation) {
                            writer.writeQName(RETURN_VALUE_POINTER_QNAME, null, retName, null, null);
                        }
                    } else {
                        QName retName = methodInfo.returnValuePart.outSchemaElement.getName();
                        WaspSerializationHelper
                                .writeParam(writer, returnValue, methodInfo.returnValuePart, serContext, retTypeName, retName, false);
                    }
                }
            }
            int argOffset = async ? 1 : 0;
            for (int i = 0; i < methodInfo.parts.length; i++) {
                if (i != retPos) {
                    SOAPMethodInfo.PartInfo part = methodInfo.parts[i];
                    if (part.partType != 1) {
                        QName retTypeName = part.outSchemaType.getName();
                        int idx = i;
                        if (retPos >= 0) {
                            if (i > retPos) {
                                idx -= 1;
                            }
                        }
                        if (args[idx + argOffset] != null) {
                            if (JaxRPC.isHolder(args[idx + argOffset].getClass())) {
                                Object value = JaxRPC.getHolderValue(args[idx + argOffset]);
                                if (methodInfo.rpcOperation) {
                                    WaspSerializationHelper
                                            .writeParam(writer, value, part, serContext, retTypeName, new QName(null, part.partName),
                                                        false);
                                } else {
                                    QName retName = part.outSchemaElement.getName();
                                    WaspSerializationHelper.writeParam(writer, value, part, serContext, retTypeName, retName, false);
                                }
                            } else {
                                if (methodInfo.rpcOperation) {
                                    WaspSerializationHelper
                                            .writeParam(writer, args[idx + argOffset], part, serContext, retTypeName,
                                                        new QName(null, part.partName), false);
                                }
                            }
                        }
                    }
                }
            }
            if (methodInfo.rpcOperation) {
                writer.writeStructureEnd();
            }
            // Now write the references
            if (doMultirefs && !serContext.isMultirefsInline()) {
                Iterator i = ((MultirefHandler) serContext).getReferencesIterator();
                while (i.hasNext()) {
                    serContext.setSerializingMultirefs(true);
                    MultirefHandler.MultirefHolder holder = (MultirefHandler.MultirefHolder) i.next();
                    if (holder.id == null) continue;
                    try {
                        SchemaContext.State state = serContext
                                .putSchemaConstruct(new Member(new QName(null, "reference"), holder.schemaType, true));
                        SerializationHelper.serialize(writer, holder.value, null, serContext);
                        serContext.leave(state);
                    } catch (Exception e) {
                        throw new javax.wsdl.WSDLException("OTHER_ERROR", "Exception in parsing types", e);
                    }
                }
            }
            writer.flush();
        }
    }

    private static final String RETURN_VALUE_POINTER_NAME = "result";
    private static final String RETURN_VALUE_POINTER_NAMESPACE = Namespaces.SOAP12_RPC_NS;
    private static final javax.xml.namespace.QName RETURN_VALUE_POINTER_QNAME =
            new javax.xml.namespace.QName(RETURN_VALUE_POINTER_NAMESPACE, RETURN_VALUE_POINTER_NAME);

    private static final String WSCONTEXT_SERVICE_MAPPING = "WSDL_JAVA_SERVICE_MAPPING";
    private static final String WSCONTEXT_SERVICE_OPERATION_MAPPING = "WSDL_JAVA_SERVICE_OPERATION_MAPPING";

    private CurrentImpl.ThreadLocals threadLocals;

    /**
     * Get class of a fully qualified class name
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static Class attachmentReferenceClass;
    private static Class messageAttachmentClass;
    private static Class bcRequestMessageAttachmentClass;
    private static Class bcResponseMessageAttachmentClass;
    private static Class bcMessageAttachmentClass;
    private static Class requestMessageAttachmentClass;
    private static Class responseMessageAttachmentClass;
    private static Class asyncReturnClass;
    private static Class voidClass;
    private static Class serverMessageAttachmentClass;
    private static Class serverMessageAttachmentBCClass;
}
