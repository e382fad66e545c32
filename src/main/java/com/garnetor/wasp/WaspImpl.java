package com.garnetor.wasp;

/**
 * Optional backward-compatible facade: the server boot loads it with
 * <code>Class.forName("com.garnetor.wasp.WaspImpl").newInstance()</code>, casts it to
 * <code>org.garnetor.wasp.Wasp</code> and registers it as "org.garnetor.wasp.Wasp" (a missing
 * class is logged at debug level).
 */
public class WaspImpl implements org.garnetor.wasp.Wasp {
}
