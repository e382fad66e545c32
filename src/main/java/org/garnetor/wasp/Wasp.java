package org.garnetor.wasp;

/**
 * Type of the optional legacy <code>com.garnetor.wasp.WaspImpl</code> (W310). May be empty.
 */
public interface Wasp {
}
