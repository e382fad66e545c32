package com.garnetor.wasp.server.adaptor;

import java.io.InputStream;

/**
 * Response-only attachment the service fills: its data is only what the service sets (null
 * before, which JavaInvoker refuses to send).
 */
public class ServerResponseMessageAttachment extends ServerAttachmentView implements org.garnetor.wasp.types.ResponseMessageAttachment {
    public ServerResponseMessageAttachment(ServerAttachments attachments, String attachmentId) {
        super(attachments, attachmentId);
    }

    public InputStream getData() {
        return att.getOutputData();
    }
}
