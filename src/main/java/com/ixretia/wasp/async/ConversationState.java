package com.ixretia.wasp.async;

/**
 * States of an asynchronous conversation, compared with <code>==</code> and <code>equals</code>.
 */
public class ConversationState {
    public static final ConversationState ACTIVE = new ConversationState();

    public static final ConversationState FINISHED = new ConversationState();

    public static final ConversationState INTERRUPTED = new ConversationState();
}
