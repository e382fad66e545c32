package org.ixretia.wasp.webservice;

/**
 * Interface of CurrentImpl, under whose name the service manager registers its CurrentImpl
 * (also a <code>Module</code>) in Context.
 */
public interface ICurrent {
}
