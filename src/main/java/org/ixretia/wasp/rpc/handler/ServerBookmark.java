package org.ixretia.wasp.rpc.handler;

/**
 * Server side of reliable-messaging bookkeeping (message numbers, confirmation). Only its nested
 * type is used: the call-context entry "serverbookmark.message.confirmer" (with
 * "serverbookmark.message.number") that a reliable-messaging layer sets for a received message.
 */
public class ServerBookmark {
    /** Confirms a reliably received message once it is delivered (carried, not called, here). */
    public interface MessageConfirmer {
    }
}
