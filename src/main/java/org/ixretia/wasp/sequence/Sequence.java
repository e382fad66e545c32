package org.ixretia.wasp.sequence;

import org.ixretia.wasp.webservice.Current;

/**
 * Access to the reliable-messaging output sequence active for the current call: the
 * <code>ISequence</code> a reliable-messaging layer puts into the call context as
 * "sequence.output" (the counterpart of "sequence.input").
 */
public class Sequence {
    /** @return the active output sequence of the current call, or null */
    public static ISequence getActiveOutputSequence() {
        return (ISequence) Current.getCallContext().getContextData().get("sequence.output");
    }
}
