package org.garnetor.wasp;

/**
 * Old-API attachment parameter type; a method parameter of this type receives a
 * <code>ServerMessageAttachmentBC</code> (JI 494-498). No member used.
 */
public interface MessageAttachment {
}
