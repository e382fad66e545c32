package com.ixretia.wasp.async;

import com.ixretia.wasp.webservice.CurrentImpl;

import java.util.LinkedList;

import javax.xml.rpc.handler.MessageContext;

/**
 * Thread-safe FIFO of outgoing asynchronous requests (pop/isEmpty are called outside any lock).
 */
public class MessageQueue {
    private final LinkedList list = new LinkedList();

    public MessageQueue() {
    }

    public synchronized void push(MessageQueue.MessageHolder holder) {
        list.addLast(holder);
    }

    /** @return the oldest holder, or null when the queue is empty */
    public synchronized Object pop() {
        return list.isEmpty() ? null : list.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * One queued request: its message context (the request message; property
     * "javax.xml.rpc.service.endpoint.address" = the target URL, property
     * "runtime.invocation.async.asyncresult" = the conversation or null) and the caller's call state.
     */
    public static class MessageHolder {
        public MessageContext msg;

        public CurrentImpl.ThreadLocals currentSaver;
    }
}
