package com.ixretia.wasp.async;

import com.ixretia.wasp.webservice.CurrentImpl;
import javax.xml.rpc.handler.MessageContext;

/**
 * Thread-safe FIFO of outgoing asynchronous requests (pop/isEmpty are called outside any lock).
 */
public class MessageQueue {
    public MessageQueue() {
        throw new UnsupportedOperationException();
    }

    public void push(MessageQueue.MessageHolder holder) {
        throw new UnsupportedOperationException();
    }

    public Object pop() {
        throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    public static class MessageHolder {
        public MessageContext msg;

        public CurrentImpl.ThreadLocals currentSaver;
    }
}
