/*
 * Moves WS-Addressing header blocks between SOAP messages and the current call context. On input,
 * handleInput parses To (optionally replaced by a matching Recipient), MessageID, From, ReplyTo,
 * FaultTo and each RelatesTo into an AddressingHeaders object stored under "addressing.input". On
 * output, handleOutput reads "addressing.output" and writes those values back as wsa-prefixed
 * header elements, plus an Action taken from the SOAP action. handleFault routes a fault to one of
 * these two by the processing type from Current. Both paths create the lazily built SOAPFactory
 * before calling the private element helpers, which depend on it, and both wrap any SOAPException
 * in a JAXRPCException.
 */
package com.ixretia.wsaddressing;

import com.garnetor.debug.Category;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.handler.WaspGenericHandler;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Current;

/**
 * WS-Addressing handler.
 *
 * Reads the WS-Addressing headers of incoming messages into the call
 * context ("addressing.input") and writes the headers stored in the call
 * context ("addressing.output") to outgoing messages.
 */
public class WSAddressingHandler extends WaspGenericHandler {

    /**
     * Used only to report a Recipient address that does not match the To address on input.
     */
    private static final Category log =
            Category.getCategory(WSAddressingHandler.class.getName());


    /**
     * The namespace URI of WS-Addressing.
     */
    public static final String NAMESPACE_WSA =
            "http://schemas.xmlsoap.org/ws/2003/03/addressing";

    /**
     * WS-Addressing namespace prefix.
     */
    public static final String WSA = "wsa";

    /**
     * MessageID element local name.
     */
    public static final String ELEMENT_MESSAGE_ID = "MessageID";

    /**
     * To element local name.
     */
    public static final String ELEMENT_TO = "To";

    /**
     * From element local name.
     */
    public static final String ELEMENT_FROM = "From";

    /**
     * ReplyTo element local name.
     */
    public static final String ELEMENT_REPLY_TO = "ReplyTo";

    /**
     * FaultTo element local name.
     */
    public static final String ELEMENT_FAULT_TO = "FaultTo";

    /**
     * RelatesTo element local name.
     */
    public static final String ELEMENT_RELATES_TO = "RelatesTo";

    /**
     * Action element local name.
     */
    public static final String ELEMENT_ACTION = "Action";


    /**
     * Recipient element local name.
     */
    public static final String ELEMENT_RECIPIENT = "Recipient";

    /**
     * Relationship attribute name of the RelatesTo element.
     */
    private static final String ATTRIBUTE_RELATIONSHIP = "Relationship";

    /**
     * Address element local name.
     */
    public static final String ELEMENT_ADDRESS = "Address";

    /**
     * PortType element local name.
     */
    public static final String ELEMENT_PORT_TYPE = "PortType";

    /**
     * ServiceName element local name.
     */
    public static final String ELEMENT_SERVICE_NAME = "ServiceName";

    /**
     * PortName attribute name.
     */
    public static final String ATTRIBUTE_PORT_NAME = "PortName";

    /**
     * Header blocks handled by this handler.
     */
    public static QName[] WSA_UNDERSTAND_HEADERS = {
        new QName(NAMESPACE_WSA, ELEMENT_ACTION),
        new QName(NAMESPACE_WSA, ELEMENT_ADDRESS),
        new QName(NAMESPACE_WSA, ELEMENT_FAULT_TO),
        new QName(NAMESPACE_WSA, ELEMENT_FROM),
        new QName(NAMESPACE_WSA, ELEMENT_MESSAGE_ID),
        new QName(NAMESPACE_WSA, ELEMENT_PORT_TYPE),
        new QName(NAMESPACE_WSA, ELEMENT_RECIPIENT),
        new QName(NAMESPACE_WSA, ELEMENT_RELATES_TO),
        new QName(NAMESPACE_WSA, ELEMENT_REPLY_TO),
        new QName(NAMESPACE_WSA, ELEMENT_SERVICE_NAME),
        new QName(NAMESPACE_WSA, ELEMENT_TO)
    };

    /**
     * Created on first use by createSOAPFactory and then kept for the lifetime of this handler
     * instance; every name lookup in the helpers below goes through it, so it must be set before
     * any of them run.
     */
    private SOAPFactory soapFactory;

    /**
     * An AddressingHeaders built with no content, used as the baseline in handleInput: parsed
     * headers are stored only when they are not equal to it under AddressingHeaders.equals.
     */
    private static final AddressingHeaders NO_HEADERS =
            new AddressingHeaders(null);


    /**
     * Handles a fault as input or output, depending on the current
     * processing type.
     * @throws JAXRPCException thrown if, during processing of WS-Addressing
     * headers, SOAPException is caught.
     *
     * @see javax.xml.rpc.handler.GenericHandler#handleFault(javax.xml.rpc.handler.MessageContext)
     */
    public boolean handleFault(final MessageContext context) {
        boolean continueProcessing;

        // The value 1 sends the fault through the input rules; any other value sends it through
        // the output rules, so a fault is either parsed from or written to the message, never
        // both.
        final int processingType = Current.getProcessingType();
        if (processingType == 1) {
            continueProcessing = handleInput(context);
        } else {
            continueProcessing = handleOutput(context);
        }

        return continueProcessing;
    }

    /**
     * Processes incoming (request) message in a chain,
     * Executes the addressing incoming processing rules.
     * @param context JAX-RPC MessageContext
     * @return true for continue processing, false otherwise
     */
    public boolean handleInput(final MessageContext context) {
        // Just checking the existence of soapHeader.
        if (context.containsProperty("MessageSourceImpl.headerPresent")) {
        } else {
            // Without this context property the message is not parsed at all and the chain
            // continues with nothing stored in the call context.
            return true;
        }

        try {
            // Must come before any helper call, since getWSAElement, getWSAEndpointReference and
            // stringToQName's callers all build names with soapFactory.
            createSOAPFactory();
            final SOAPMessage message =
                ((SOAPMessageContext)context).getMessage();
            final SOAPHeader header =
                message.getSOAPPart().getEnvelope().getHeader();

            // A message with no SOAP header has nothing to read; processing continues normally.
            if (header == null) {
                return true;
            }

            /**
             * To is a mandatory WS-Addressing header, no need for other
             * headers processing if To isn't in the header.
             */
            SOAPElement element = getWSAElement(header,
                    ELEMENT_TO);

            // To is treated as the marker for WS-Addressing being in use; without it, no other
            // header is read and "addressing.input" is left untouched.
            if (element == null) {
                return true;
            }
            /**
             * Partially evaluating the AddressingHeaders object.
             */
            AddressingHeaders headers = new AddressingHeaders(null);

            // To starts as an address-only reference; it may be replaced by the richer Recipient
            // reference below.
            headers.to = new EndpointReference(element.getValue());

            // Returns null when no wsa:Recipient is present, in which case To stays address-only.
            EndpointReference epr =
                getWSAEndpointReference(header, ELEMENT_RECIPIENT);

            /**
             * A present wsa:Recipient with the same address replaces To.
             */

            if (epr != null) {
                // The Address URI present in the
                // Recipient and To element must be the same.
                if (!headers.to.getAddress().equals(epr.getAddress())) {
                    // On a mismatch the Recipient is only logged and ignored; To keeps the address
                    // from the To element and no exception is raised.
                    log.error("Recipient/Address URI ("
                            + headers.to
                            + ") differs from To URI ("
                            + epr
                            + ")!");
                } else {
                    // With matching addresses the Recipient wins because it can also carry
                    // PortType, ServiceName and PortName, for example To "urn:a" plus Recipient
                    // Address "urn:a" with a ServiceName yields a To that includes that
                    // ServiceName.
                    headers.to = epr;
                }
            }

            // MessageID, From, ReplyTo and FaultTo are each optional; each is left null when its
            // element is absent.
            headers.messageID =
                getWSAElementTextValue(header,
                    ELEMENT_MESSAGE_ID);

            headers.from =
                getWSAEndpointReference(header,
                    ELEMENT_FROM);

            headers.replyTo =
                getWSAEndpointReference(header,
                    ELEMENT_REPLY_TO);

            headers.faultTo =
                getWSAEndpointReference(header,
                    ELEMENT_FAULT_TO);
            // Unlike the single-valued headers, every RelatesTo child is collected, since a
            // message may relate to several earlier messages.
            Iterator relatesToIterator =
                    header.getChildElements(soapFactory
                            .createName(
                                    ELEMENT_RELATES_TO, null, NAMESPACE_WSA));
            // relatesTo stays at the value set by the AddressingHeaders constructor when there is
            // no RelatesTo element.
            if (relatesToIterator.hasNext()) {
                ArrayList relatesTos = new ArrayList(2);

                while (relatesToIterator.hasNext()) {
                    element = (SOAPElement)relatesToIterator.next();

                    // The element text is the related message ID.
                    String messageID = element.getValue();
                    // The Relationship attribute is a prefixed QName resolved against this
                    // element's namespace declarations; an absent or unprefixed attribute gives a
                    // null type.
                    QName type =
                        stringToQName(element.getAttributeValue(
                                soapFactory.createName(
                                        WSAddressingHandler
                                        .ATTRIBUTE_RELATIONSHIP)), element);

                    relatesTos.add(
                            new AddressingHeaders.Relationship(
                                    messageID, type));
                }
                // Converted to a typed array in document order, so the first RelatesTo element is
                // at index 0.
                headers.relatesTo =
                (AddressingHeaders.Relationship[])relatesTos
                    .toArray(new AddressingHeaders.Relationship[0]);
            }

            // Stored in the call context's data map, where later handlers and the service can read
            // it for the rest of the call.
            if (!NO_HEADERS.equals(headers)) {
                Current.getCallContext().getContextData().put(
                        "addressing.input",
                    headers);
            }

        } catch (SOAPException e) {
            // SOAP parsing failures are reported to the handler chain as a JAX-RPC runtime
            // exception rather than being swallowed.
            throw new JAXRPCException(e);
        }

        return true;
    }

    /**
     * Writes the addressing headers stored in the call context under
     * "addressing.output" to the outgoing message.
     */
    public boolean handleOutput(MessageContext context) {
        // Output is driven entirely by what was put into the call context; if nothing was stored
        // under "addressing.output", the message is sent unchanged.
        AddressingHeaders headers =
            (AddressingHeaders)Current.getCallContext()
                .getContextData().get("addressing.output");

        if (headers != null) {
            try {
                // When an output sequence is active, MessageID, Recipient, To, From and Action are
                // marked mustUnderstand, so the receiver must process them or fault; ReplyTo,
                // FaultTo and RelatesTo are never marked.
                boolean outSeq = Sequence.getActiveOutputSequence() != null;

                // Required before the add helpers, which create attribute names through
                // soapFactory.
                createSOAPFactory();
                final SOAPMessage message =
                    ((SOAPMessageContext)context).getMessage();
                final SOAPEnvelope envelope =
                    message.getSOAPPart().getEnvelope();

                // Declared once on the envelope so the wsa prefix used by every added header
                // element resolves.
                envelope.addNamespaceDeclaration(
                              WSA, NAMESPACE_WSA);

                // A message built without a header gets one here so the addressing elements have a
                // parent.
                SOAPHeader header = envelope.getHeader();
                if (header == null) {
                    header = envelope.addHeader();
                }

                // Each optional header is written only when its field is non-null, so a partially
                // filled AddressingHeaders produces only those elements.
                if (headers.messageID != null) {
                    SOAPHeaderElement he = (SOAPHeaderElement)
                        addWSATextElement(header,
                              ELEMENT_MESSAGE_ID,
                              headers.messageID);

                    if (outSeq) {
                        he.setMustUnderstand(true);
                    }
                }

                if ((headers.to != null)) {
                    // An address-only copy of To, built to tell whether To carries anything beyond
                    // its address.
                    EndpointReference epr =
                        new EndpointReference(headers.to.getAddress());
                    // Recipient is only written when the reference
                    // carries more than a plain address.
                    if (!headers.to.equals(epr)) {
                        // Recipient is added only when To differs from its address-only form under
                        // EndpointReference.equals; the input side reverses this by replacing To
                        // with a matching Recipient.
                        SOAPHeaderElement he = (SOAPHeaderElement)
                            addWSAEndpointReference(header,
                                             ELEMENT_RECIPIENT,
                                             headers.to);

                        if (outSeq) {
                            he.setMustUnderstand(true);
                        }
                    }

                    // To is always written as plain text holding just the address, whether or not
                    // a Recipient was added.
                    SOAPHeaderElement he = (SOAPHeaderElement)
                        addWSATextElement(header,
                                          ELEMENT_TO,
                                          headers.to.getAddress());

                    if (outSeq) {
                        he.setMustUnderstand(true);
                    }
                }

                if (headers.from != null) {
                    SOAPHeaderElement he = (SOAPHeaderElement)
                            addWSAEndpointReference(header,
                                              ELEMENT_FROM,
                                              headers.from);

                    if (outSeq) {
                        he.setMustUnderstand(true);
                    }
                }

                // ReplyTo and FaultTo are written as full endpoint references but, unlike From,
                // are never marked mustUnderstand.
                if (headers.replyTo != null) {
                    addWSAEndpointReference(header,
                                      ELEMENT_REPLY_TO,
                                      headers.replyTo);

                }

                if (headers.faultTo != null) {
                    addWSAEndpointReference(header,
                                      ELEMENT_FAULT_TO,
                                      headers.faultTo);
                }

                // Each relationship becomes a separate RelatesTo element whose text is the related
                // message ID.
                for (int i = 0; i < headers.relatesTo.length; i++) {
                    SOAPElement element =
                        addWSATextElement(header,
                                          ELEMENT_RELATES_TO,
                                          headers.relatesTo[i].messageID);

                    QName type = headers.relatesTo[i].type;
                    // With a type, the Relationship attribute is written as "nsr:" plus the local
                    // part and nsr is declared on the same element; for a type with local part
                    // "Reply" the attribute reads "nsr:Reply". Without a type, no attribute is
                    // added.
                    if (type != null) {
                        element.addAttribute(
                                soapFactory.createName(
                                        ATTRIBUTE_RELATIONSHIP),
                                "nsr:" + type.getLocalPart());
                        element.addNamespaceDeclaration("nsr",
                                              type.getNamespaceURI());
                    }
                }

                // The SOAP action is only available from WaspSOAPMessage; for any other message
                // type no Action header is written.
                if (message instanceof WaspSOAPMessage) {
                    String action = ((WaspSOAPMessage) message). getSOAPAction();

                    // A reply with no SOAP action gets "Response" as its action: an empty action
                    // with one RelatesTo writes Action "Response", while an empty action with no
                    // RelatesTo writes no Action element.
                    if ((action == null || "".equals(action)) && headers.relatesTo.length > 0) {
                        action = "Response";
                    }

                    if (action != null && !"".equals(action)) {
                        SOAPHeaderElement he = (SOAPHeaderElement)
                            addWSATextElement(header,
                                             ELEMENT_ACTION,
                                             action);

                        if (outSeq) {
                            he.setMustUnderstand(true);
                        }
                    }
                }

            } catch (SOAPException e) {
                // Failures while building headers surface as a JAX-RPC runtime exception, leaving
                // the message partly modified.
                throw new JAXRPCException(e);
            }
        }
        return true;
    }

    /**
     * Creates the SOAP factory on first use.
     * @throws SOAPException
     */
    private final void createSOAPFactory()
        throws SOAPException {
        // Lazily creating the factory keeps the cost off handlers that never see WS-Addressing
        // headers; later calls reuse the same instance.
        if (soapFactory == null) {
            soapFactory = SOAPFactory.newInstance();
        }
    }

    /**
     * Adds an endpoint reference header element.
     * @param header
     * @param localName
     * @param epr
     * @throws SOAPException
     */
    private final SOAPElement addWSAEndpointReference(SOAPHeader header,
                                                      String localName,
                                                      EndpointReference epr)
        throws SOAPException {

        // The reference element itself gets the wsa prefix, matching the prefix declared on the
        // envelope by handleOutput.
        final Name name =
            soapFactory.createName(
                localName,
                WSA,
                NAMESPACE_WSA);

        // Added as a header block, so the returned element can be cast to SOAPHeaderElement by
        // callers that set mustUnderstand.
        final SOAPHeaderElement eprElement =
            header.addHeaderElement(name);

        // Each part of the reference is optional and written only when present, in the order
        // Address, PortType, ServiceName.
        if (epr.getAddress() != null) {
            addWSATextElement(eprElement,
                              ELEMENT_ADDRESS,
                              epr.getAddress());
        }
        if (epr.getPortType() != null) {
            addWSAQNameElement(eprElement,
                               ELEMENT_PORT_TYPE,
                               epr.getPortType());
        }
        if (epr.getServiceName() != null) {
            SOAPElement element =
                addWSAQNameElement(eprElement,
                                   ELEMENT_SERVICE_NAME,
                                   epr.getServiceName());

            // PortName is written only as an attribute of ServiceName, so a reference with a
            // PortName but no ServiceName loses its PortName here.
            if (epr.getPortName() != null) {
                element.addAttribute(
                        soapFactory.createName(
                                ATTRIBUTE_PORT_NAME), epr.getPortName());
            }
        }
        return eprElement;
    }

    /**
     * Adds a WS-Addressing child element with a text value.
     * @param header
     * @param localName
     * @param value
     * @throws SOAPException
     */
    private final SOAPElement addWSATextElement(SOAPElement header,
                                                String localName, String value)
        throws SOAPException {
        // The caller passes either the SOAP header or an endpoint reference element as the parent,
        // so the same helper writes top-level headers and nested Address elements.
        SOAPElement e = header.addChildElement(
                    localName, WSA,
                    NAMESPACE_WSA);
        // The value becomes a text node, which getWSAElementTextValue reads back with getValue.
        e.addTextNode(value);
        return e;
    }

    /**
     * Adds a WS-Addressing child element with a QName value.
     * @param header
     * @param localName
     * @param value
     * @throws SOAPException
     */
    private final SOAPElement addWSAQNameElement(SOAPElement header,
                                                 String localName,
                                                 QName value)
        throws SOAPException {
        // QName values are written as prefixed text, which stringToQName reverses on input.
        SOAPElement e = header.addChildElement(
                    localName, WSA,
                    NAMESPACE_WSA);
        // Each QName element declares its own nse prefix, so two such elements under one reference
        // do not clash; QName(ns, "Port") is written as "nse:Port" with nse bound to ns.
        e.addNamespaceDeclaration("nse", value.getNamespaceURI());
        e.addTextNode("nse:" + value.getLocalPart());
        return e;
    }

    /**
     * Returns the text value of a WS-Addressing child element, or null.
     * @param element
     * @param localName
     * @throws SOAPException
     */
    private final String getWSAElementTextValue(
            SOAPElement element, String localName)
        throws SOAPException {
        // Only the first matching child is read; an absent element gives null rather than an
        // exception.
        String value = null;
        SOAPElement child = getWSAElement(element, localName);

        // A present but empty element yields whatever getValue returns for it, not necessarily
        // null.
        if (child != null) {
            value = child.getValue();
        }

        return value;
    }

    /**
     * Returns the QName value of a WS-Addressing child element, or null.
     * @param element
     * @param localName
     * @throws SOAPException
     */
    private final QName getWSAElementQNameValue(
            SOAPElement element, String localName)
        throws SOAPException {
        // An absent element, or text that does not parse as a prefixed QName, gives null.
        QName value = null;
        SOAPElement child = getWSAElement(element, localName);

        if (child != null) {
            value = stringToQName(child.getValue(), child);
        }

        return value;
    }

    /**
     * Returns the first WS-Addressing child element of the given name, or null.
     * @param element
     * @param localName
     */
    private final SOAPElement getWSAElement(SOAPElement element, String localName)
        throws SOAPException {
        // Matching is by namespace URI and local name only, so any prefix the sender used is
        // accepted.
        Iterator children =
            element.getChildElements(
                soapFactory.createName(localName,
                                       null,
                                       NAMESPACE_WSA ));

        // Later children with the same name are ignored, so duplicate single-valued headers
        // resolve to the first.
        if (children.hasNext()) {
            return (SOAPElement)children.next();
        }
        return null;
    }

    /**
     * @param element
     * @param eprName
     * @return a new EndpointReference, or null if the element is absent
     * @throws SOAPException
     */
    private final EndpointReference getWSAEndpointReference(
            SOAPElement element, String eprName)
        throws SOAPException {
        // Null signals that the named reference element is absent, which callers use to leave a
        // header field unset.
        EndpointReference epr = null;

        Iterator children =
                element.getChildElements(
                        soapFactory.createName(eprName,
                                               null,
                                               NAMESPACE_WSA ));

        // Only the first element with this name is used as the reference.
        if (children.hasNext()) {
            SOAPElement eprElement = (SOAPElement)children.next();
            // A reference without an Address child still produces an EndpointReference, with a
            // null address.
            String address = getWSAElementTextValue(
                    eprElement, ELEMENT_ADDRESS);

            QName portType =
                getWSAElementQNameValue(eprElement, ELEMENT_PORT_TYPE);

            SOAPElement sn =
                getWSAElement(eprElement, ELEMENT_SERVICE_NAME);

            QName serviceName = null;
            String portName = null;

            // ServiceName text is resolved as a QName and its PortName attribute read from the
            // same element, mirroring how addWSAEndpointReference writes them.
            if (sn != null) {
                serviceName = stringToQName(sn.getValue(), sn);
                portName = sn.getAttributeValue(soapFactory.createName(
                        ATTRIBUTE_PORT_NAME));
            }

            // Missing parts stay null in the new reference rather than causing an error.
            epr = new EndpointReference(address,
                                        portType,
                                        serviceName,
                                        portName);
        }
        return epr;
    }

    /**
     * Resolves prefixed text such as "ns:Port" to a QName using the namespace bound to "ns" as
     * seen from the given element.
     */
    private final QName stringToQName(String srcName, SOAPElement element) {
        QName name = null;

        // Null text yields null, which covers absent attributes and elements.
        if ((srcName != null)) {
            int colonIndex = srcName.indexOf(':');

            // The text needs a colon that is not the last character: "ns:Port" gives prefix "ns"
            // and local part "Port", while "Port" and "ns:" both give null.
            if ((colonIndex > -1) && (colonIndex < (srcName.length() - 1))) {
                String prefix = srcName.substring(0, colonIndex);
                String localName = srcName.substring(colonIndex + 1);

                // The prefix is looked up on the given element, so the namespace declaration must
                // be in scope for that element.
                name = new QName(element.getNamespaceURI(prefix),
                                 localName);
            }
        }
        return name;
    }
}
