package org.garnetor.wasp.types;

/**
 * Marker super-interface of user async-result interfaces, which declare <code>setResult(x)</code>
 * (looked up by name).
 */
public interface AsyncReturn {
}
