package com.garnetor.wasp.server.adaptor;

import java.io.InputStream;

import org.garnetor.wasp.types.MessageAttachment;

/**
 * Base of the server attachment views (request, response, old API): all delegate to one
 * {@link ServerMessageAttachment}.
 */
abstract class ServerAttachmentView implements MessageAttachment {
    public ServerMessageAttachment att;

    ServerAttachmentView(ServerAttachments attachments, String attachmentId) {
        att = new ServerMessageAttachment(attachments, attachmentId);
    }

    /** Shares the state of <code>source</code> (another server attachment). */
    public void setAttachment(MessageAttachment source) {
        ServerMessageAttachment s = ServerMessageAttachment.of(source);
        if (s != null) {
            att = s;
        }
    }

    public String getContentType() {
        return att.getContentType();
    }

    public InputStream getData() {
        return att.getData();
    }

    public void setData(InputStream data) {
        att.setData(data);
    }

    public String getContentId() {
        return att.getContentId();
    }

    public String getContentLocation() {
        return att.getContentLocation();
    }
}
