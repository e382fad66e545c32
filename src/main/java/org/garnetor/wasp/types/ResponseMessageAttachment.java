package org.garnetor.wasp.types;

/**
 * Attachment parameter the service fills for the response.
 */
public interface ResponseMessageAttachment extends org.garnetor.wasp.types.MessageAttachment {
}
