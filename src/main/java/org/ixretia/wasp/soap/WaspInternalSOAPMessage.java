package org.ixretia.wasp.soap;

import com.garnetor.soap.UnsupportedMediaTypeException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import javax.xml.soap.SOAPException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;

/**
 * The product's in-memory SOAP message (request and response) with lazy body content and
 * transport bindings. The static methods make the messages (a {@link WaspSOAPMessageImpl}).
 */
public abstract class WaspInternalSOAPMessage extends WaspSOAPMessage {
    /** Protocol names of {@link #getXMLProtocol()}. */
    public static final String SOAP11 = "soap11";

    /**
     * Protocol names are compared with equals, so any equal string selects the protocol. Any other
     * value makes createMessage throw SOAPException.
     */
    public static final String SOAP12 = "soap12";

    /**
     * An empty message (Envelope with Header and Body; the Body implements
     * {@link SOAPElementContent}) of the protocol "soap11" or "soap12".
     */
    public static WaspInternalSOAPMessage createMessage(String xmlProtocol) throws SOAPException {
        return WaspSOAPMessageImpl.create(xmlProtocol);
    }

    /**
     * Reads a message: text/xml is SOAP 1.1, application/soap+xml SOAP 1.2 (its
     * <code>action</code> parameter is the SOAPAction when <code>soapAction</code> is null),
     * multipart/related with such a root type carries attachments. The envelope is parsed when
     * first read (a SOAPException then for malformed XML).
     *
     * @throws UnsupportedMediaTypeException for any other content type
     */
    public static WaspInternalSOAPMessage readMessage(InputStream in, String contentType, String soapAction)
            throws UnsupportedMediaTypeException, SOAPException, IOException {
        // A missing, unparsable or other content type ends in UnsupportedMediaTypeException. A
        // multipart/related type without a "type" parameter ends there too, because no root type
        // is found.
        return WaspSOAPMessageImpl.read(in, contentType, soapAction);
    }

    /** With true, {@link #release()} closes the input the message was read from. */
    public abstract void setAutoClose(boolean autoClose, Object unused);

    /**
     * Returns SOAP11 or SOAP12, fixed when the message is created or read.
     */
    public abstract String getXMLProtocol();

    /**
     * "multipart/related" (or "application/dime": written as DIME records) when the lazy content
     * adds attachments, null otherwise.
     */
    public abstract void setAttachmentType(String type);

    /**
     * When <code>writeNamespaces</code> is true, declares on the Envelope a prefix for each
     * namespace of the set that has none in scope, so the lazy body content reuses them.
     */
    public abstract void writeNamespaces(SOAPMethodInfo methodInfo, Set namespaces, boolean writeNamespaces)
            throws SOAPException;

    /** The prefix written for Envelope, Header and Body ("" = default namespace). */
    public abstract void setEnvelopePrefix(String prefix);

    /** The lazy tokenizer feeding the Body (filled early when attachments are expected). */
    public abstract void setLazyFillingTokenizer(LazyFillingTokenizer tokenizer);

    /** Called once the response content is set: fills it now when it adds attachments. */
    public abstract void startProcessing() throws SOAPException, IOException;

    /** Message attributes (free use by the runtime). */
    public abstract Map getAttributes();

    /** The Content-Type to send (computed by <code>saveChanges()</code>, called if needed). */
    public abstract String getContentType();
}
