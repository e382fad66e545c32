package com.garnetor.wasp.server.config;

/**
 * View of an <code><AdaptorTemplate name=…></code> entry; passed to
 * <code>AdaptorTemplate.init</code>, which reads no attribute of it.
 */
public interface AdaptorTemplateConfig {
}
