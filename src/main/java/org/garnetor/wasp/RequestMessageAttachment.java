package org.garnetor.wasp;

/**
 * Old-API request attachment parameter type (receives a ServerRequestMessageAttachmentBC).
 */
public interface RequestMessageAttachment extends org.garnetor.wasp.MessageAttachment {
}
