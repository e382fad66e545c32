package com.ixretia.wasp.dd;

/**
 * Version value of a package descriptor.
 */
public class VersionImpl implements org.ixretia.wasp.dd.Version {
    public VersionImpl(String version) {
        throw new UnsupportedOperationException();
    }

    public String getVersionString() {
        throw new UnsupportedOperationException();
    }
}
