package com.ixretia.wasp.admin;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.ixretia.wasp.admin.PackageInfo;

/**
 * Repository-internal record of one deployed package: its work and source locations and the
 * package paths (<code>context/dirName</code>, or <code>dirName</code> in the root context) of the
 * packages it depends on and of those depending on it.
 */
public class PackageInfoEx extends PackageInfo {
    /** The package's directory in the work directory. */
    File directory;

    /** The jar or directory in the application directory. */
    File source;

    /** Name of the work directory entry (with ".jar" for jar packages). */
    String dirName;

    org.ixretia.wasp.admin.Package pckg;

    boolean isLibrary;

    /**
     * Both sets start empty; as sets they hold each package path at most once, whatever the add
     * order.
     */
    Set dependents = new HashSet();

    Set dependencies = new HashSet();

    /** The display name, description, documentation URL and descriptor timestamp are not kept. */
    public PackageInfoEx(String dirName, org.ixretia.wasp.admin.Package pckg, String classSpaceName, String version, String displayName, String description, String documentationURL, File directory, File source, long ddTimestamp, boolean isLibrary) {
        // pckg goes to the superclass and is also kept in the package-private field.
        super(pckg, classSpaceName, version);
        this.dirName = dirName;
        this.pckg = pckg;
        this.directory = directory;
        this.source = source;
        this.isLibrary = isLibrary;
    }
}
