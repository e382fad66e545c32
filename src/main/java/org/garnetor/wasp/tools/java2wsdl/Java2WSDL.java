package org.garnetor.wasp.tools.java2wsdl;

import java.util.Map;
import javax.wsdl.Definition;
import org.garnetor.xmlrpc.header.Header;
import org.ixretia.wasp.webservice.PublishException;

/**
 * Generates a WSDL <code>Definition</code> from a Java class.
 */
public interface Java2WSDL {
    /** Binding style rpc. */
    public static final int STYLE_RPC = 1;

    /** Binding style document (literal wrapped). */
    public static final int STYLE_DOCUMENT = 2;

    /** Use literal. */
    public static final int USE_LITERAL = 1;

    /** Use encoded (SOAP encoding; rpc style only). */
    public static final int USE_ENCODED = 2;

    /** Protocol SOAP 1.1 (<code>soap:</code> extensions). */
    public static final int PROTOCOL_SOAP11 = 305;

    /** Protocol SOAP 1.2 (<code>soap12:</code> extensions). */
    public static final int PROTOCOL_SOAP12 = 306;

    public void setSOAPEncoding(int use);

    public void setBindingStyle(int style);

    public void setProtocol(int protocol);

    /** @param packageToNamespace Java package name -> target namespace */
    public void setPackageMapping(Map packageToNamespace);

    /** @param classNameToServiceDefinition class name -> {@link ServiceDefinition} */
    public void setServiceMapping(Map classNameToServiceDefinition);

    public void setSerializationID(String id);

    /** Declares SOAP headers (bound on every operation) and the schemas of their elements. */
    public void addHeaders(Header[] headers, org.garnetor.xmlrpc.header.Schema[] schemas);

    public Definition generateDefinition(Class serviceClass) throws PublishException;

    /**
     * Requested wsdl:service name for a class.
     */
    public static class ServiceDefinition {
        public String wsdlServiceName;
    }
}
