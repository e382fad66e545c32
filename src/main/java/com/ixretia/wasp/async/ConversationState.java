package com.ixretia.wasp.async;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * States of an asynchronous conversation, compared with <code>==</code> and <code>equals</code>:
 * a conversation is ACTIVE until it ends, once, in FINISHED (a response came) or INTERRUPTED
 * (time-out or error). Serializable: a read state is the same constant.
 */
public class ConversationState implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final ConversationState ACTIVE = new ConversationState("ACTIVE");

    public static final ConversationState FINISHED = new ConversationState("FINISHED");

    public static final ConversationState INTERRUPTED = new ConversationState("INTERRUPTED");

    private final String name;

    private ConversationState(String name) {
        this.name = name;
    }

    /** Keeps the constants unique after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return FINISHED.name.equals(name) ? FINISHED : INTERRUPTED.name.equals(name) ? INTERRUPTED : ACTIVE;
    }

    public String toString() {
        return name;
    }
}
