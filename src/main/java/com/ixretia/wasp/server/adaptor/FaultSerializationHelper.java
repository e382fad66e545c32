package com.ixretia.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.server.adaptor.JavaServiceException;
import com.garnetor.wasp.tools.common.util.ClassHelper;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPFault;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.TokenizerWrapper;
import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xml.schema.Member;
import org.w3c.dom.Element;

/**
 * Serializes the exception a service method threw as a SOAP Fault (Server / env:Receiver, reason =
 * the exception's message) into the Body of the message context's message, which the caller has
 * set to the response. An exception the method declares goes into the detail as the element
 * <code>{service namespace}&lt;flat class name&gt;</code> (as the schema declares it, else with
 * <code>message</code> and the exception's other properties). Other failures (no invocation) are
 * left to the caller.
 */
public class FaultSerializationHelper {
    private static final Category log = Category.getCategory("com.ixretia.wasp.server.adaptor.FaultSerializationHelper");

    private final SerializationRepository serializationRepository;
    private final SOAPMethodInfo methodInfo;
    private final org.garnetor.xml.schema.Schema schema;
    private final String serviceSerializationID;

    /** The encoding arguments are not used: the detail is literal XML. */
    public FaultSerializationHelper(SerializationRepository serializationRepository, EncodingRepository encodingRepository, SOAPMethodInfo methodInfo, org.garnetor.xml.schema.Schema schema, String serviceSerializationID, String encodingId, String encodingURI, boolean useConfigEncoding, boolean doMultirefs) {
        this.serializationRepository = serializationRepository;
        this.methodInfo = methodInfo;
        this.schema = schema;
        this.serviceSerializationID = serviceSerializationID;
    }

    /**
     * @return true if the fault was written: the exception is (wraps) a JavaServiceException
     */
    public boolean startFault(JavaInvoker invoker, CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext context, ServiceEndpointImpl endpoint, Throwable exception) throws Exception {
        Throwable t = exception;
        boolean service = false;
        while (true) {
            service |= t instanceof JavaServiceException;
            Throwable next = t instanceof InvocationTargetException ? ((InvocationTargetException) t).getTargetException()
                    : t instanceof RuntimeWrappedException ? ((RuntimeWrappedException) t).getException()
                    : t instanceof JavaServiceException ? t.getCause() : null;
            if (next == null) {
                break;
            }
            t = next;
        }
        if (!service) {
            return false;
        }
        SOAPBody body = context.getMessage().getSOAPPart().getEnvelope().getBody();
        body.removeContents();
        boolean soap12 = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(body.getNamespaceURI());
        QName code = soap12 ? SOAPConstants.SOAP_RECEIVER_FAULT : new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server");
        SOAPFault fault = body.addFault(code, t.getMessage() != null ? t.getMessage() : t.getClass().getName());

        Method method = threadLocals == null || threadLocals.callContext == null ? null
                : (Method) threadLocals.callContext.getContextData().get("java.signature");
        if (method == null) {
            method = methodInfo.method;
        }
        Class[] declared = method == null ? new Class[0] : method.getExceptionTypes();
        for (int i = 0; i < declared.length; i++) {
            if (declared[i].isInstance(t)) {
                fault.addDetail().appendChild(detail(t, fault));
                break;
            }
        }
        log.debug("Fault of " + methodInfo.operationName + ": " + t);
        return true;
    }

    /** The exception as an element of the fault's document. */
    private Element detail(Throwable t, SOAPFault fault) throws Exception {
        QName name = new QName(methodInfo.requestName.getNamespaceURI(), ClassHelper.getFlatName(t.getClass().getName()));
        SOAPMethodInfo.PartInfo part = new SOAPMethodInfo.PartInfo();
        part.partName = name.getLocalPart();
        part.outSchemaElement = schema.getElement(name);
        if (part.outSchemaElement == null) {
            part.outSchemaElement = new Member(name, null, true);
        }
        part.outSchemaType = part.outSchemaElement.getType();
        SerializationContext sc = serializationRepository.createSerializationContext(serviceSerializationID, null);
        sc.setSchema(schema, true);
        XMLWriterReader xml = new XMLWriterReader();
        WaspSerializationHelper.writeParam(xml, t, part, sc, null, name, false);
        serializationRepository.releaseSerializationContext(sc);
        xml.next();
        return TokenizerWrapper.getDOMRepresentation(xml, fault.getOwnerDocument());
    }
}
