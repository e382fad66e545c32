package org.ixretia.wasp.admin;

/**
 * Public read-only description of a deployed package, as the repository lists it
 * (<code>PackageRepository.getAllPackages</code>, <code>getPackages</code>, <code>getPackage</code>).
 */
public class PackageInfo {
    private final Package pckg;
    private final String classSpaceName;
    private final String version;
    private final String displayName;
    private final String description;
    private final String documentationURL;
    private final long ddTimestamp;
    private final boolean library;

    protected PackageInfo(Package pckg, String classSpaceName, String version, String displayName, String description, String documentationURL, long ddTimestamp, boolean library) {
        this.pckg = pckg;
        this.classSpaceName = classSpaceName;
        this.version = version;
        this.displayName = displayName;
        this.description = description;
        this.documentationURL = documentationURL;
        this.ddTimestamp = ddTimestamp;
        this.library = library;
    }

    /** The identity (context, target namespace, name) of the package. */
    public Package getPackage() {
        return pckg;
    }

    public String getClassSpaceName() {
        return classSpaceName;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getDocumentationURL() {
        return documentationURL;
    }

    /** Last modification time of the package's descriptor when it was registered. */
    public long getDDTimestamp() {
        return ddTimestamp;
    }

    public boolean isLibrary() {
        return library;
    }

    public String toString() {
        return pckg + "[" + version + "]";
    }
}
