package org.ixretia.wasp.sequence;

/**
 * A WS-ReliableMessaging sequence.
 */
public interface ISequence {
    public void setCurrentMessageNumber(Long number);
}
