package com.garnetor.wasp;

/**
 * Optional backward-compatible facade; W308-319 load it with
 * <code>Class.forName("com.garnetor.wasp.WaspImpl").newInstance()</code>, cast to
 * <code>org.garnetor.wasp.Wasp</code> and register it as "org.garnetor.wasp.Wasp". Absence is
 * logged at debug level. **Not needed**; if written it needs a public no-arg constructor.
 */
public class WaspImpl implements org.garnetor.wasp.Wasp {
}
