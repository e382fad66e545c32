package org.garnetor.wasp.types;

/**
 * Attachment parameter that only carries request data.
 */
public interface RequestMessageAttachment extends org.garnetor.wasp.types.MessageAttachment {
}
