package org.ixretia.wasp.admin;

/**
 * Public read-only description of a deployed package, as the repository lists it
 * (<code>PackageRepository.getAllPackages</code>, <code>getPackages</code>, <code>getPackage</code>).
 */
public class PackageInfo {
    private final Package pckg;
    private final String classSpaceName;
    private final String version;

    protected PackageInfo(Package pckg, String classSpaceName, String version) {
        this.pckg = pckg;
        this.classSpaceName = classSpaceName;
        this.version = version;
    }

    /** The identity (context, target namespace, name) of the package. */
    public Package getPackage() {
        return pckg;
    }

    public String getClassSpaceName() {
        return classSpaceName;
    }

    public String toString() {
        return pckg + "[" + version + "]";
    }
}
