package com.garnetor.wasp.server.adaptor;

/**
 * Request-only attachment view: the data of the referenced request part.
 */
public class ServerRequestMessageAttachment extends ServerAttachmentView implements org.garnetor.wasp.types.RequestMessageAttachment {
    public ServerRequestMessageAttachment(ServerAttachments attachments, String attachmentId) {
        super(attachments, attachmentId);
    }
}
