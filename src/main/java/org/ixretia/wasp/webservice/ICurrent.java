package org.ixretia.wasp.webservice;

/**
 * Interface of CurrentImpl; the object registered under its name must also be a
 * <code>Module</code> (W408-409).
 */
public interface ICurrent {
}
