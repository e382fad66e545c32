package org.garnetor.wasp;

/**
 * Old-API attachment parameter type; a method parameter of this type receives a
 * <code>ServerMessageAttachmentBC</code>.
 */
public interface MessageAttachment {
}
