package org.garnetor.wasp;

/**
 * Old-API request attachment parameter type (receives a ServerRequestMessageAttachmentBC).
 * Extending the old MessageAttachment is a proposal.
 */
public interface RequestMessageAttachment extends org.garnetor.wasp.MessageAttachment {
}
