package com.garnetor.wasp.server.adaptor;

import javax.xml.soap.SOAPMessage;

/**
 * Index of the request message's attachment parts by content id.
 */
public class ServerAttachments {
    public ServerAttachments(SOAPMessage requestMessage) {
        throw new UnsupportedOperationException();
    }
}
