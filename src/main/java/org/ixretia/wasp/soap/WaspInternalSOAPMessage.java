package org.ixretia.wasp.soap;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import javax.xml.soap.SOAPException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;

/**
 * The product's in-memory SOAP message (request and response) with lazy body content and
 * transport bindings.
 */
public abstract class WaspInternalSOAPMessage extends WaspSOAPMessage {
    public abstract void setAutoClose(boolean autoClose, Object unused);

    public abstract String getXMLProtocol();

    public abstract void setAttachmentType(String type);

    public abstract void writeNamespaces(SOAPMethodInfo methodInfo, Set namespaces, boolean flag);

    public abstract void setEnvelopePrefix(String prefix);

    public abstract void setLazyFillingTokenizer(LazyFillingTokenizer tokenizer);

    public abstract void startProcessing() throws SOAPException, IOException;

    public abstract Map getAttributes();
}
