package com.ixretia.wasp.dd;

/**
 * Version value of a package descriptor (the string as written, e.g. "1.0").
 */
public class VersionImpl implements org.ixretia.wasp.dd.Version {
    private String version;

    public VersionImpl(String version) {
        this.version = version;
    }

    public String getVersionString() {
        return version;
    }

    public String toString() {
        return version;
    }
}
