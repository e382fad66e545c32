package org.garnetor.wasp;

/**
 * Old-API response attachment parameter type (receives a ServerResponseMessageAttachmentBC).
 */
public interface ResponseMessageAttachment extends org.garnetor.wasp.MessageAttachment {
}
