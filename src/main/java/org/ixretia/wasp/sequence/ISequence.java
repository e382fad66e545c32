package org.ixretia.wasp.sequence;

/**
 * A WS-ReliableMessaging sequence (kept in the call context as "sequence.input" /
 * "sequence.output").
 */
public interface ISequence {
    /** Sets the number of the message being processed in this sequence. */
    public void setCurrentMessageNumber(Long number);
}
