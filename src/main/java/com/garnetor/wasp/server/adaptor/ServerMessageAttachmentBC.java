package com.garnetor.wasp.server.adaptor;

/**
 * Backward-compatible (old API) wrapper over a ServerMessageAttachment (the field
 * <code>att</code>).
 */
public class ServerMessageAttachmentBC extends ServerAttachmentView implements org.garnetor.wasp.MessageAttachment {
    public ServerMessageAttachmentBC(ServerAttachments attachments, String attachmentId) {
        super(attachments, attachmentId);
    }
}
