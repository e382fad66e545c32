package org.ixretia.wasp.soap;

import javax.xml.soap.SOAPMessage;

/**
 * Base of the product's SOAP messages (SOAPAction, protocol, pooling). It may extend
 * <code>SOAPMessage</code> through the SAAJ implementation's message class.
 */
public abstract class WaspSOAPMessage extends SOAPMessage {
    public abstract String getSOAPAction();

    public abstract String getXMLProtocol();

    public abstract void release();
}
