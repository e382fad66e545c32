package com.garnetor.wasp.server.adaptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

/**
 * Index of the request message's attachment parts by content id (without the angle brackets)
 * and by content location.
 */
public class ServerAttachments {
    private final Map parts = new HashMap();

    public ServerAttachments(SOAPMessage requestMessage) {
        for (Iterator i = requestMessage.getAttachments(); i.hasNext();) {
            AttachmentPart part = (AttachmentPart) i.next();
            if (part.getContentLocation() != null) {
                parts.put(part.getContentLocation(), part);
            }
            if (part.getContentId() != null) {
                parts.put(strip(part.getContentId()), part);
            }
        }
    }

    /**
     * @param attachmentId a content id (with or without angle brackets) or a content location
     * @return the part, or null if the request has none of that id
     */
    AttachmentPart getPart(String attachmentId) {
        return (AttachmentPart) parts.get(strip(attachmentId));
    }

    /** @return the content id without surrounding angle brackets */
    static String strip(String id) {
        return id.startsWith("<") && id.endsWith(">") ? id.substring(1, id.length() - 1) : id;
    }
}
