package com.ixretia.wasp.dd;

import java.util.Iterator;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.webservice.PublishException;

/**
 * Lists the parts of a processing in declared order (probably via
 * <code>com.ixretia.wasp.dd.QNameDAG</code>, which throws PublishException on cycles).
 */
public class DescriptorHelper {
    public static Iterator getProcessedSerializations(Processing processing) throws PublishException {
        throw new UnsupportedOperationException();
    }

    public static Iterator getProcessedInterceptors(Processing processing) throws PublishException {
        throw new UnsupportedOperationException();
    }

    public static Iterator getProcessedHandlers(Processing processing) throws PublishException {
        throw new UnsupportedOperationException();
    }

    public static Iterator getProcessedHeaderProcessors(Processing processing) throws PublishException {
        throw new UnsupportedOperationException();
    }

    public static Iterator getProcessedFaultSerializations(Processing processing) throws PublishException {
        throw new UnsupportedOperationException();
    }
}
