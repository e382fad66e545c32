package com.garnetor.wasp;

import org.garnetor.wasp.Context;

/**
 * Registers <code>value</code> under <code>key</code> in the registry that
 * <code>org.garnetor.wasp.Context</code> reads (replaces an existing entry).
 */
public class InitialReferencesRegistrar {
    public static void addInitialReference(String key, Object value) {
        Context.register(key, value);
    }
}
