package com.ixretia.wasp.dd;

import java.util.Collections;
import java.util.Iterator;

import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.webservice.PublishException;

/**
 * Lists the parts of one kind of a processing (as <code>DeploymentDescriptorImpl.PartImpl</code>s)
 * in the order their <code>preceding-parts</code>/<code>following-parts</code> attributes give
 * (through {@link QNameDAG}; declared order where they leave it open).
 */
public class DescriptorHelper {

    public static final String SERIALIZATION = "serialization";
    public static final String INTERCEPTOR = "interceptor";
    public static final String HANDLER = "handler";
    public static final String HEADER_PROCESSOR = "headerProcessor";
    public static final String FAULT_SERIALIZATION = "faultSerialization";

    public static Iterator getProcessedSerializations(Processing processing) throws PublishException {
        return getProcessedParts(processing, SERIALIZATION);
    }

    public static Iterator getProcessedInterceptors(Processing processing) throws PublishException {
        return getProcessedParts(processing, INTERCEPTOR);
    }

    public static Iterator getProcessedHandlers(Processing processing) throws PublishException {
        return getProcessedParts(processing, HANDLER);
    }

    public static Iterator getProcessedHeaderProcessors(Processing processing) throws PublishException {
        return getProcessedParts(processing, HEADER_PROCESSOR);
    }

    public static Iterator getProcessedFaultSerializations(Processing processing) throws PublishException {
        return getProcessedParts(processing, FAULT_SERIALIZATION);
    }

    /**
     * @param processing the processing, or null (no parts)
     * @param kind element name of the parts
     * @throws PublishException when the ordering attributes form a cycle
     */
    static Iterator getProcessedParts(Processing processing, String kind) throws PublishException {
        if (processing == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        QNameDAG dag = new QNameDAG();
        Iterator i = ((DeploymentDescriptorImpl.ProcessingImpl) processing).getParts().iterator();
        while (i.hasNext()) {
            DeploymentDescriptorImpl.PartImpl part = (DeploymentDescriptorImpl.PartImpl) i.next();
            if (kind.equals(part.getKind())) {
                dag.insertOrderInfo(part, part.getQName(), QNameDAG.ELEMENT_OF_GROUP);
            }
        }
        return dag.getSortedObjects().iterator();
    }
}
