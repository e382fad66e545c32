/*
 * Wraps a saaj-impl SOAP 1.1 or 1.2 message and adds lazy Body content, envelope prefix control,
 * DIME output and closing of the input the message was read from. Messages come from create (an
 * empty envelope) or read (version chosen by Content-Type), and the SAAJ API is forwarded to the
 * wrapped message. saveChanges must run before the Content-Type is known: it fills the lazy
 * tokenizer when attachments are expected, and with attachments serializes a lazy Body into the
 * SOAP part so saaj can package it. writeTo calls saveChanges, then writes plain XML through
 * SOAPWriter, DIME records, or saaj's multipart output.
 */
package org.ixretia.wasp.soap;

import com.garnetor.debug.Category;
import com.garnetor.soap.UnsupportedMediaTypeException;
import com.sun.xml.messaging.saaj.SOAPExceptionImpl;
import com.sun.xml.messaging.saaj.packaging.mime.internet.ContentType;
import com.sun.xml.messaging.saaj.packaging.mime.internet.ParseException;
import com.sun.xml.messaging.saaj.soap.Envelope;
import com.sun.xml.messaging.saaj.soap.MessageImpl;
import com.sun.xml.messaging.saaj.soap.SOAPDocumentImpl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Body1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Envelope1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Message1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPPart1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.Body1_2Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.Envelope1_2Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.Message1_2Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPPart1_2Impl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;

/**
 * The concrete SOAP message: delegates the SAAJ methods to a saaj-impl message of the subclasses
 * below (whose created Body implements {@link SOAPElementContent}) and writes the envelope itself
 * with {@link SOAPWriter}, streaming the Body content tokenizer when one is set. Messages with
 * attachments are written by saaj as multipart/related (a lazy Body is serialized first), or as
 * DIME when the attachment type is "application/dime".
 */
public class WaspSOAPMessageImpl extends WaspInternalSOAPMessage {
    private static final Category log = Category.getCategory("org.ixretia.wasp.soap.WaspSOAPMessageImpl");

    private static final String DIME = "application/dime";

    /**
     * The saaj-impl message (a Message11 or Message12) that every SAAJ call is forwarded to; it
     * owns the SOAP part and the attachments.
     */
    private final MessageImpl message;

    private final String protocol;

    /**
     * SOAPAction given to read or taken from the action parameter; null for created messages, and
     * then getSOAPAction falls back to the MIME header.
     */
    private final String soapAction;

    /**
     * The stream the message was read from; null for created messages and after release has closed
     * it.
     */
    private InputStream input;

    private boolean autoClose;

    /**
     * Any non-null value makes startProcessing fill the lazy content; only the DIME value changes
     * how the message is written.
     */
    private String attachmentType;

    private LazyFillingTokenizer lazyTokenizer;

    private String envelopePrefix;

    private Map attributes;

    /**
     * Null until saveChanges computes it; saveRequired reports true while it is null.
     */
    private String contentType;

    private WaspSOAPMessageImpl(MessageImpl message, String protocol, String soapAction, InputStream input) {
        this.message = message;
        this.protocol = protocol;
        this.soapAction = soapAction;
        this.input = input;
    }

    static WaspSOAPMessageImpl create(String xmlProtocol) throws SOAPException {
        if (SOAP11.equals(xmlProtocol)) {
            return new WaspSOAPMessageImpl(new Message11(), SOAP11, null, null);
        } else if (SOAP12.equals(xmlProtocol)) {
            return new WaspSOAPMessageImpl(new Message12(), SOAP12, null, null);
        }
        // Any other protocol name, null included, is rejected rather than defaulted.
        throw new SOAPException("Unknown XML protocol " + xmlProtocol);
    }

    static WaspSOAPMessageImpl read(InputStream in, String contentType, String soapAction)
            throws UnsupportedMediaTypeException, SOAPException, IOException {
        ContentType type = null;
        String root = null;
        try {
            // A Content-Type that cannot be parsed is only logged: type and root stay null and the
            // method ends with UnsupportedMediaTypeException.
            type = contentType == null ? null : new ContentType(contentType);
        } catch (ParseException e) {
            log.debug("bad content type " + contentType, e);
        }
        if (type != null) {
            root = type.getBaseType().toLowerCase();
            if ("multipart/related".equals(root)) {
                // For multipart/related the SOAP version comes from the type parameter, e.g.
                // 'multipart/related; type="text/xml"; boundary=b' gives root text/xml; without
                // that parameter root is null and the type is unsupported.
                root = type.getParameter("type") == null ? null : type.getParameter("type").toLowerCase();
            }
        }
        MimeHeaders headers = new MimeHeaders();
        // saaj-impl reads the MIME structure from these headers, so the raw Content-Type (with any
        // boundary) is passed on unchanged.
        headers.addHeader("Content-Type", contentType);
        if (soapAction != null) {
            headers.addHeader("SOAPAction", soapAction);
        }
        if ("text/xml".equals(root)) {
            return new WaspSOAPMessageImpl(new Message11(headers, in), SOAP11, soapAction, in);
        } else if ("application/soap+xml".equals(root)) {
            // type is non-null here because root matched; an explicit soapAction wins, so
            // 'application/soap+xml; action="urn:op"' gives urn:op only when soapAction is null.
            String action = soapAction != null ? soapAction : type.getParameter("action");
            return new WaspSOAPMessageImpl(new Message12(headers, in), SOAP12, action, in);
        }
        throw new UnsupportedMediaTypeException(contentType);
    }

    // WaspSOAPMessage / WaspInternalSOAPMessage

    public String getSOAPAction() {
        if (soapAction != null) {
            return soapAction;
        }
        // Only the first SOAPAction header value is returned.
        String[] header = message.getMimeHeaders().getHeader("SOAPAction");
        return header == null ? null : header[0];
    }

    public String getXMLProtocol() {
        return protocol;
    }

    /** Closes the input when auto-closing, and drops the lazy content. */
    public void release() {
        // The lazy content is dropped even when autoClose is false; the input then stays open and
        // referenced.
        lazyTokenizer = null;
        if (autoClose && input != null) {
            try {
                input.close();
            } catch (IOException e) {
                log.debug("closing the message input", e);
            }
            input = null;
        }
    }

    public void setAutoClose(boolean autoClose, Object unused) {
        this.autoClose = autoClose;
    }

    public void setAttachmentType(String type) {
        attachmentType = type;
    }

    public void writeNamespaces(SOAPMethodInfo methodInfo, Set namespaces, boolean writeNamespaces) throws SOAPException {
        if (!writeNamespaces || namespaces == null) {
            return;
        }
        SOAPEnvelope envelope = getSOAPPart().getEnvelope();
        int n = 0;
        // Iterating a sorted copy makes the prefix numbering independent of the set's order, and n
        // is not reset, so with nothing bound {urn:b, urn:a} gives wns0=urn:a and wns1=urn:b.
        for (Iterator i = new TreeSet(namespaces).iterator(); i.hasNext();) {
            String ns = (String) i.next();
            // The empty namespace cannot take a prefix, and a namespace already having a prefix in
            // scope on the envelope is left as it is.
            if (ns.length() == 0 || envelope.lookupPrefix(ns) != null) {
                continue;
            }
            // Skips numbers whose wns prefix is already bound on the envelope, so an existing
            // declaration is never overwritten.
            while (envelope.getNamespaceURI("wns" + n) != null) {
                n++;
            }
            envelope.addNamespaceDeclaration("wns" + n, ns);
        }
    }

    public void setEnvelopePrefix(String prefix) {
        envelopePrefix = prefix;
    }

    public void setLazyFillingTokenizer(LazyFillingTokenizer tokenizer) {
        lazyTokenizer = tokenizer;
    }

    public void startProcessing() throws SOAPException {
        // Filling happens only when an attachment type was set, since the lazy content may then
        // add attachments that must exist before packaging; otherwise the tokenizer is streamed on
        // write.
        if (attachmentType != null && lazyTokenizer != null) {
            try {
                lazyTokenizer.fill();
            } catch (IOException e) {
                // IO and tokenizer failures are both rethrown as SOAPException, the only checked
                // exception declared here.
                throw new SOAPExceptionImpl(e);
            } catch (TokenizerException e) {
                throw new SOAPExceptionImpl(e);
            }
        }
    }

    public Map getAttributes() {
        // Created on first use, so messages that never use attributes carry no map.
        if (attributes == null) {
            attributes = new HashMap();
        }
        return attributes;
    }

    public String getContentType() {
        try {
            // Running saveChanges here makes the value match the current content and attachments;
            // a failure surfaces unchecked since this method declares no exception.
            saveChanges();
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
        return contentType;
    }

    /** The Body's content tokenizer, or null when the Body is written from the DOM. */
    private Tokenizer getContent() throws SOAPException {
        SOAPBody body = getSOAPPart().getEnvelope().getBody();
        // A Body that is not a LazyBody has no tokenizer and is written from the DOM.
        return body instanceof LazyBody ? ((LazyBody) body).getContent() : null;
    }

    /**
     * Fills the lazy content when it adds attachments; with attachments, serializes a lazy Body
     * into the SOAP part and lets saaj build the multipart message (not for DIME, written by writeTo).
     */
    public void saveChanges() throws SOAPException {
        Tokenizer content = getContent();
        // Filling comes first so attachments added by the lazy content are counted by the check
        // below.
        if (content != null) {
            startProcessing();
        }
        if (message.countAttachments() > 0) {
            if (content != null) {
                ByteArrayOutputStream envelope = new ByteArrayOutputStream();
                // saaj packages the SOAP part from its DOM, so the streamed Body is written to
                // bytes, the tokenizer is detached and the bytes become the part's new content.
                writeEnvelope(envelope, content);
                ((SOAPElementContent) getSOAPPart().getEnvelope().getBody()).setContent(null);
                getSOAPPart().setContent(new StreamSource(new ByteArrayInputStream(envelope.toByteArray())));
                getSOAPPart().getEnvelope(); // parsed now: saaj writes the part from the DOM
            }
            // For DIME the multipart packaging is skipped since writeDime builds the records
            // itself; otherwise saaj rebuilds its MIME headers only when the Body was replaced or
            // it reports pending changes.
            if (!DIME.equals(attachmentType) && (content != null || message.saveRequired())) {
                message.saveChanges();
            }
            // With attachments the Content-Type is either DIME or saaj's multipart header, which
            // carries the boundary.
            contentType = DIME.equals(attachmentType) ? DIME : message.getMimeHeaders().getHeader("Content-Type")[0];
        } else {
            // Without attachments the attachment type is ignored: a SOAP 1.2 message gets
            // 'application/soap+xml; charset=utf-8', any other 'text/xml; charset=utf-8'.
            contentType = (SOAP12.equals(protocol) ? "application/soap+xml" : "text/xml") + "; charset=utf-8";
            message.getMimeHeaders().setHeader("Content-Type", contentType);
        }
    }

    public boolean saveRequired() {
        // True before the first saveChanges, afterwards whatever saaj reports.
        return contentType == null || message.saveRequired();
    }

    /** Writes the envelope (streaming the Body content), the DIME message or saaj's multipart message. */
    public void writeTo(OutputStream out) throws SOAPException, IOException {
        saveChanges();
        // contentType equals DIME only when attachments were present at saveChanges, so a DIME
        // message without attachments is written as plain XML.
        if (DIME.equals(contentType)) {
            writeDime(out);
        } else if (message.countAttachments() > 0) {
            message.writeTo(out);
        } else {
            // Without attachments a lazy Body is streamed straight from its tokenizer to the
            // output.
            writeEnvelope(out, getContent());
        }
    }

    private void writeEnvelope(OutputStream out, Tokenizer content) throws SOAPException {
        try {
            // A new SOAPWriter per call, as it keeps the namespace scope of a single document.
            new SOAPWriter(out).writeEnvelope(getSOAPPart().getEnvelope(), content, envelopePrefix);
        } catch (IOException e) {
            throw new SOAPExceptionImpl(e);
        } catch (TokenizerException e) {
            throw new SOAPExceptionImpl(e);
        }
    }

    /**
     * Writes DIME records (version 1, not chunked): the envelope (type its namespace URI), then
     * each attachment part (type its content type, id its Content-ID without the angle brackets).
     */
    private void writeDime(OutputStream out) throws SOAPException, IOException {
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        // The envelope is buffered because a DIME record header states the data length before the
        // data.
        writeEnvelope(envelope, getContent());
        // The envelope record comes first (MB set) and is never last; its type is the envelope
        // namespace URI as an absolute URI and its id is empty.
        writeDimeRecord(out, true, false, 2, "", getSOAPPart().getEnvelope().getNamespaceURI(), envelope.toByteArray());
        for (Iterator i = message.getAttachments(); i.hasNext();) {
            AttachmentPart part = (AttachmentPart) i.next();
            // Angle brackets around a Content-ID are stripped, e.g. '<part1>' becomes 'part1'; a
            // missing ID gives an empty id.
            String id = part.getContentId() == null ? "" : part.getContentId().replaceAll("^<(.*)>$", "$1");
            // ME goes on the attachment with no successor; writeDime is reached only with at least
            // one attachment, so one record always ends the message.
            writeDimeRecord(out, false, !i.hasNext(), 1, id, part.getContentType(), bytes(part.getRawContent()));
        }
    }

    /**
     * One record: the 12-byte header (VERSION 1, MB on the <code>first</code>, ME on the <code>last</code>,
     * TYPE_T <code>typeFormat</code>: 1 media-type, 2 absolute URI; no options), then id, type and
     * data, each padded to a multiple of 4 bytes.
     */
    private static void writeDimeRecord(OutputStream out, boolean first, boolean last, int typeFormat, String id, String type,
            byte[] data) throws IOException {
        byte[][] fields = {id.getBytes("UTF-8"), type.getBytes("UTF-8"), data};
        DataOutputStream d = new DataOutputStream(out);
        // Example: the first of several records gives 0x08|0x04 = 0x0C, the last attachment
        // 0x08|0x02 = 0x0A.
        d.writeByte(0x08 | (first ? 0x04 : 0) | (last ? 0x02 : 0));
        // The type format fills the high four bits of the second byte, e.g. 2 gives 0x20; the low
        // four bits stay zero.
        d.writeByte(typeFormat << 4);
        // Options length zero, so no options field follows; then the id and type lengths as 16-bit
        // and the data length as a 32-bit value.
        d.writeShort(0);
        d.writeShort(fields[0].length);
        d.writeShort(fields[1].length);
        d.writeInt(data.length);
        for (int f = 0; f < fields.length; f++) {
            d.write(fields[f]);
            // Pads each field to a 4-byte boundary: length 5 adds 3 zero bytes, length 8 adds
            // none; the header lengths exclude the padding.
            d.write(new byte[(4 - fields[f].length % 4) % 4]);
        }
        // Flushes the DataOutputStream wrapper; the caller's stream is left open.
        d.flush();
    }

    /** @return the rest of the stream, which is closed */
    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 (or 0), collecting the whole rest of the stream.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        // Closing here means a caller must not use the stream after passing it in.
        in.close();
        return out.toByteArray();
    }

    // SOAPMessage, delegated

    public SOAPPart getSOAPPart() {
        return message.getSOAPPart();
    }

    public SOAPBody getSOAPBody() throws SOAPException {
        return message.getSOAPBody();
    }

    public SOAPHeader getSOAPHeader() throws SOAPException {
        return message.getSOAPHeader();
    }

    public void setContentDescription(String description) {
        message.setContentDescription(description);
    }

    public String getContentDescription() {
        return message.getContentDescription();
    }

    public void removeAllAttachments() {
        message.removeAllAttachments();
    }

    public int countAttachments() {
        return message.countAttachments();
    }

    public Iterator getAttachments() {
        return message.getAttachments();
    }

    public Iterator getAttachments(MimeHeaders headers) {
        return message.getAttachments(headers);
    }

    public void removeAttachments(MimeHeaders headers) {
        message.removeAttachments(headers);
    }

    public AttachmentPart getAttachment(SOAPElement element) throws SOAPException {
        return message.getAttachment(element);
    }

    public void addAttachmentPart(AttachmentPart part) {
        message.addAttachmentPart(part);
    }

    public AttachmentPart createAttachmentPart() {
        return message.createAttachmentPart();
    }

    /**
     * As SAAJ's, but an InputStream is taken as the raw bytes of the part (JavaInvoker hands the
     * data of its attachments so; no DataContentHandler is needed for their MIME types). Read here:
     * saaj's <code>setRawContent</code> takes an empty ByteArrayInputStream as -1 bytes.
     */
    public AttachmentPart createAttachmentPart(Object content, String contentType) {
        if (!(content instanceof InputStream)) {
            // Other content goes through SAAJ's usual path with its DataContentHandlers.
            return super.createAttachmentPart(content, contentType);
        }
        AttachmentPart part = createAttachmentPart();
        try {
            // The whole stream is read and closed now and its bytes stored raw under the given
            // content type, so an empty stream yields a zero-length part.
            byte[] data = bytes((InputStream) content);
            part.setRawContentBytes(data, 0, data.length, contentType);
        } catch (IOException e) {
            throw new RuntimeWrappedException(e);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
        return part;
    }

    public MimeHeaders getMimeHeaders() {
        return message.getMimeHeaders();
    }

    public void setProperty(String property, Object value) throws SOAPException {
        message.setProperty(property, value);
    }

    public Object getProperty(String property) throws SOAPException {
        return message.getProperty(property);
    }

    // saaj-impl subclasses: a created envelope gets a Body implementing SOAPElementContent

    /** A Body whose content may be a tokenizer. */
    interface LazyBody extends SOAPElementContent {
        Tokenizer getContent();
    }

    static class Message11 extends Message1_1Impl {
        Message11() {
        }

        Message11(MimeHeaders headers, InputStream in) throws IOException, SOAPExceptionImpl {
            super(headers, in);
        }

        public SOAPPart getSOAPPart() {
            // Made lazily and kept in saaj's field, so each getSOAPPart call returns the same
            // Part11, whose empty envelope is an Envelope11.
            if (soapPartImpl == null) {
                soapPartImpl = new Part11(this);
            }
            return soapPartImpl;
        }
    }

    static class Part11 extends SOAPPart1_1Impl {
        Part11(MessageImpl message) {
            super(message);
        }

        protected Envelope createEmptyEnvelope(String prefix) throws SOAPException {
            Envelope11 envelope = new Envelope11(getDocument(), prefix);
            // Declares the envelope namespace for its prefix on the envelope itself, then adds
            // Header and Body so a created message always has both.
            envelope.ensureNamespaceIsDeclared(envelope.getElementQName().getPrefix(), envelope.getNamespaceURI());
            envelope.addHeader();
            envelope.addBody();
            return envelope;
        }
    }

    static class Envelope11 extends Envelope1_1Impl {
        Envelope11(SOAPDocumentImpl document, String prefix) {
            super(document, prefix);
        }

        protected SOAPElement createElement(Name name) {
            // Only a Body in this envelope's SOAP namespace becomes a lazy Body11; every other
            // element is created by saaj as usual.
            if ("Body".equals(name.getLocalName()) && getNamespaceURI().equals(name.getURI())) {
                return new Body11(getSoapDocument(), name.getPrefix());
            }
            return super.createElement(name);
        }
    }

    static class Body11 extends Body1_1Impl implements LazyBody {
        /**
         * Tokenizer that writes the Body's children; null means the DOM children are written.
         */
        private Tokenizer content;

        Body11(SOAPDocumentImpl document, String prefix) {
            super(document, prefix);
        }

        public void setContent(Tokenizer content) {
            this.content = content;
        }

        public Tokenizer getContent() {
            return content;
        }
    }

    static class Message12 extends Message1_2Impl {
        Message12() {
        }

        Message12(MimeHeaders headers, InputStream in) throws IOException, SOAPExceptionImpl {
            super(headers, in);
        }

        public SOAPPart getSOAPPart() {
            if (soapPartImpl == null) {
                // SOAP 1.2 counterpart of Message11: the single lazily made part is a Part12.
                soapPartImpl = new Part12(this);
            }
            return soapPartImpl;
        }
    }

    static class Part12 extends SOAPPart1_2Impl {
        Part12(MessageImpl message) {
            super(message);
        }

        protected Envelope createEmptyEnvelope(String prefix) throws SOAPException {
            // Same steps as Part11, with an Envelope12 so the Body is a Body12.
            Envelope12 envelope = new Envelope12(getDocument(), prefix);
            envelope.ensureNamespaceIsDeclared(envelope.getElementQName().getPrefix(), envelope.getNamespaceURI());
            envelope.addHeader();
            envelope.addBody();
            return envelope;
        }
    }

    static class Envelope12 extends Envelope1_2Impl {
        Envelope12(SOAPDocumentImpl document, String prefix) {
            super(document, prefix);
        }

        protected SOAPElement createElement(Name name) {
            // Only a Body in the SOAP 1.2 envelope's namespace becomes a lazy Body12.
            if ("Body".equals(name.getLocalName()) && getNamespaceURI().equals(name.getURI())) {
                return new Body12(getSoapDocument(), name.getPrefix());
            }
            return super.createElement(name);
        }
    }

    static class Body12 extends Body1_2Impl implements LazyBody {
        /**
         * Tokenizer that writes the SOAP 1.2 Body's children; null means the DOM children are
         * written.
         */
        private Tokenizer content;

        Body12(SOAPDocumentImpl document, String prefix) {
            super(document, prefix);
        }

        public void setContent(Tokenizer content) {
            this.content = content;
        }

        public Tokenizer getContent() {
            return content;
        }
    }
}
