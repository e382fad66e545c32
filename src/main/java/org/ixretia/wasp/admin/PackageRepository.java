package org.ixretia.wasp.admin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Public admin API of the package repository (registered in Context as
 * "org.ixretia.wasp.admin.PackageRepository"). Contexts are paths like "a/b" ("" is the root
 * context); a package jar holds <code>WASP-INF/package.xml</code>.
 */
public interface PackageRepository {
    /** Installs (and deploys) the package jar into the context. */
    public Package installPackage(String context, boolean disabled, File jar) throws PackageException, IOException;

    public Package installPackage(String context, boolean disabled, InputStream fromStream) throws PackageException, IOException;

    /** Installs the package again, replacing the installed one of the same QName. */
    public Package reinstallPackage(String context, boolean disabled, File jar, boolean force) throws PackageException, IOException;

    public Package reinstallPackage(String context, boolean disabled, InputStream fromStream, boolean force) throws PackageException, IOException;

    /**
     * Undeploys the package and deletes it.
     * @param force also when other packages depend on it
     */
    public void uninstallPackage(Package pckg, boolean force) throws PackageException;

    public String[] getContexts();

    public PackageInfo[] getAllPackages();

    /** @return the packages of the context, or null for an unknown context */
    public PackageInfo[] getPackages(String context);

    public PackageInfo getPackage(Package pckg);

    /** @return the package of that QName in the context or in the nearest parent context, or null */
    public PackageInfo findPackage(String targetNamespace, String name, String context);

    /** @return the installed package.xml, or null */
    public InputStream getPackageDDAsStream(Package pckg) throws IOException;

    /** @return the installed package.xml written in the given package namespace (1.0, 1.1, 1.2) */
    public InputStream getPackageDDAsStream(Package pckg, String ddNamespace) throws IOException;

    public DeploymentDescriptor getPackageDDAsObject(Package pckg) throws PackageException;

    public InputStream getPackageAsStream(Package pckg) throws IOException;

    public File getPackageAsFile(Package pckg) throws IOException;

    /** @return the descriptor builder of the context, or null */
    public Builder getContextBuilder(String context);

    /** Ids of the default client processing's parts (client mode), or null when it has none. */
    public String getDefaultSerializationID();

    public String getDefaultTransportInterceptorsID();

    public String getDefaultHeadersID();

    public String getDefaultHandlersID();

    public String getDefaultFaultSerializationID();
}
