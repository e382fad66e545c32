package com.garnetor.wasp.server.adaptor;

import java.io.InputStream;

/**
 * Old-API request attachment view.
 */
public class ServerRequestMessageAttachmentBC implements org.garnetor.wasp.types.MessageAttachment, org.garnetor.wasp.RequestMessageAttachment {
    public ServerRequestMessageAttachmentBC(ServerAttachments attachments, String attachmentId) {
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
