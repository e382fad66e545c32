package org.ixretia.wasp.async;

/**
 * Public handle of an asynchronous call (an <code>AsyncConversationImpl</code>).
 */
public interface AsyncConversation {
}
