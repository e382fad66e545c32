package com.garnetor.wasp.server.adaptor;

import java.io.InputStream;

/**
 * Backward-compatible wrapper over a ServerMessageAttachment.
 */
public class ServerMessageAttachmentBC implements org.garnetor.wasp.types.MessageAttachment, org.garnetor.wasp.MessageAttachment {
    public ServerMessageAttachment att;

    public ServerMessageAttachmentBC(ServerAttachments attachments, String attachmentId) {
        throw new UnsupportedOperationException();
    }

    public void setAttachment(org.garnetor.wasp.types.MessageAttachment source) {
        throw new UnsupportedOperationException();
    }

    public String getContentType() {
        throw new UnsupportedOperationException();
    }

    public InputStream getData() {
        throw new UnsupportedOperationException();
    }

    public void setData(InputStream data) {
        throw new UnsupportedOperationException();
    }

    public String getContentId() {
        throw new UnsupportedOperationException();
    }

    public String getContentLocation() {
        throw new UnsupportedOperationException();
    }
}
