package com.ixretia.wasp.server.adaptor;

import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

/**
 * Serializes an exception as a SOAP fault (matching a WSDL fault when possible) into the
 * response; true if done.
 */
public class FaultSerializationHelper {
    public FaultSerializationHelper(SerializationRepository serializationRepository, EncodingRepository encodingRepository, SOAPMethodInfo methodInfo, org.garnetor.xml.schema.Schema schema, String serviceSerializationID, String encodingId, String encodingURI, boolean useConfigEncoding, boolean doMultirefs) {
        throw new UnsupportedOperationException();
    }

    public boolean startFault(JavaInvoker invoker, CurrentImpl.ThreadLocals threadLocals, SOAPMessageContext context, ServiceEndpointImpl endpoint, Throwable exception) throws Exception {
        throw new UnsupportedOperationException();
    }
}
