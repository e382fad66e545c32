package org.garnetor.wasp;

/**
 * Type of the optional legacy facade <code>com.garnetor.wasp.WaspImpl</code>, registered in
 * Context as "org.garnetor.wasp.Wasp".
 */
public interface Wasp {
}
