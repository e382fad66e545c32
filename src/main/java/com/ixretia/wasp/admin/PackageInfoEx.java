package com.ixretia.wasp.admin;

import java.io.File;
import java.util.Set;
import org.ixretia.wasp.admin.PackageInfo;

/**
 * Repository-internal record of one deployed package (fields at least package-private, read and
 * written directly).
 */
public class PackageInfoEx extends PackageInfo {
    public PackageInfoEx(String dirName, org.ixretia.wasp.admin.Package pckg, String classSpaceName, String version, String displayName, String description, String documentationURL, File directory, File source, long ddTimestamp, boolean isLibrary) {
        throw new UnsupportedOperationException();
    }

    File directory;

    File source;

    String dirName;

    org.ixretia.wasp.admin.Package pckg;

    boolean isLibrary;

    Set dependents;

    Set dependencies;
}
