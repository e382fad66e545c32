package com.garnetor.soap;

import java.util.Set;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;

/**
 * Pre-builds (caches) the envelope start with the namespace declarations the response will need.
 */
public class EnvelopeOutCache {
    public static void prepareOutput(WaspInternalSOAPMessage message, Set namespaces, SOAPMethodInfo methodInfo, boolean writeNamespaces) {
        throw new UnsupportedOperationException();
    }
}
