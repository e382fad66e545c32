package com.garnetor.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.util.UUID;

import java.io.InputStream;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.types.MessageAttachment;

/**
 * Server view of one request attachment that the service may also fill for the response: its
 * data is the request part's content until the service sets other data
 * (<code>useForOutput</code> then tells JavaInvoker to send that data back). Also the state the
 * other server attachment views share.
 */
public class ServerMessageAttachment implements MessageAttachment {
    private static final Category log = Category.getCategory("com.garnetor.wasp.server.adaptor.ServerMessageAttachment");

    /** True once the service has set data for the response. */
    public boolean useForOutput;

    private AttachmentPart part;
    private InputStream data;
    private String contentId;

    /**
     * @param attachments  the request's attachments, or null (an attachment for the response only)
     * @param attachmentId the referenced content id or location, or null
     */
    public ServerMessageAttachment(ServerAttachments attachments, String attachmentId) {
        if (attachments != null && attachmentId != null) {
            part = attachments.getPart(attachmentId);
            if (part == null) {
                log.warn("The request has no attachment " + attachmentId);
            }
        }
    }

    /** Makes this attachment the same as <code>source</code> (another server attachment). */
    public void setAttachment(MessageAttachment source) {
        ServerMessageAttachment s = of(source);
        if (s != null) {
            part = s.part;
            data = s.data;
            contentId = s.contentId;
            useForOutput = s.useForOutput;
        }
    }

    /** @return the request part's content type, or null */
    public String getContentType() {
        return part == null ? null : part.getContentType();
    }

    /** @return the data set by the service, else the request part's bytes, else null */
    public InputStream getData() {
        if (data != null || part == null) {
            return data;
        }
        try {
            return part.getRawContent(); // not getRawContentBytes(): saaj fails it on an empty part
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void setData(InputStream data) {
        this.data = data;
        useForOutput = true;
    }

    /** @return the data set by the service, or null */
    InputStream getOutputData() {
        return data;
    }

    /** @return the request part's Content-ID, else a new unique one (in angle brackets) */
    public String getContentId() {
        if (contentId == null) {
            contentId = part != null && part.getContentId() != null ? part.getContentId() : "<" + UUID.uuidgen() + "@wasp>";
        }
        return contentId;
    }

    public String getContentLocation() {
        return part == null ? null : part.getContentLocation();
    }

    /** @return the shared state of a server attachment (view), or null for another attachment */
    static ServerMessageAttachment of(MessageAttachment a) {
        if (a instanceof ServerAttachmentView) {
            return ((ServerAttachmentView) a).att;
        }
        return a instanceof ServerMessageAttachment ? (ServerMessageAttachment) a : null;
    }
}
