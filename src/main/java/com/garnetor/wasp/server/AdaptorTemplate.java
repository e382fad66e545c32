package com.garnetor.wasp.server;

import com.garnetor.wasp.server.config.AdaptorTemplateConfig;

/**
 * Per-adaptor processing pipeline ("a container for mediators", SMI 570-575) that a
 * ServiceConnector delegates to; drives the adaptors (RawAdaptor, the Java adaptor) and owns the
 * output-closing logic.
 */
public class AdaptorTemplate {
    public static final Integer SC_ONE_WAY = new Integer(202);

    public AdaptorTemplate() {
        throw new UnsupportedOperationException();
    }

    public void init(AdaptorTemplateConfig config) {
        throw new UnsupportedOperationException();
    }

    public void destroy() {
        throw new UnsupportedOperationException();
    }

    public static class OutputMessageCloser {
        public void setOnewayOrCoupling(boolean onewayOrCoupling) {
            throw new UnsupportedOperationException();
        }
    }
}
