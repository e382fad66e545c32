package org.ixretia.wasp;

/**
 * Product name and version string.
 */
public class Version {
    public static String getVersion() {
        return "WASP Server 1.0";
    }
}
