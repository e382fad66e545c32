package org.ixretia.wasp.sequence;

/**
 * Access to the output sequence active for the current call.
 */
public class Sequence {
    public static ISequence getActiveOutputSequence() {
        throw new UnsupportedOperationException();
    }
}
