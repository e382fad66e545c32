package org.ixretia.wasp.rpc.handler;

/**
 * Server side of reliable-messaging bookkeeping (message numbers, confirmation); only its nested
 * type is used.
 */
public class ServerBookmark {
    public interface MessageConfirmer {
    }
}
