package com.garnetor.wasp.server.config;

/**
 * View of an <code><AdaptorTemplate name=…></code> entry; passed to
 * <code>AdaptorTemplate.init</code> (SMI 599). No member used.
 */
public interface AdaptorTemplateConfig {
}
