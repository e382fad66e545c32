package com.garnetor.soap;

import java.util.Set;
import javax.xml.soap.SOAPException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;

/**
 * Namespace optimization of a response: prepares the envelope start with the namespace
 * declarations the response will need, so the body content does not repeat them.
 */
public class EnvelopeOutCache {
    /**
     * Declares on the response envelope the namespaces of the set (when
     * <code>writeNamespaces</code>); declarations already present are kept.
     */
    public static void prepareOutput(WaspInternalSOAPMessage message, Set namespaces, SOAPMethodInfo methodInfo,
                                     boolean writeNamespaces) throws SOAPException {
        message.writeNamespaces(methodInfo, namespaces, writeNamespaces);
    }
}
