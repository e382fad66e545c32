package com.ixretia.wasp.admin;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentException;

/**
 * Lets a context's descriptor builder find the descriptors of the packages deployed in that
 * context by QName, through the repository's live map of <code>PackageInfoEx</code> records: the
 * location is the package's <code>WASP-INF/package.xml</code> in the work directory.
 */
public class DDLoader implements com.ixretia.wasp.dd.DescriptorLoader {
    private final Map packageIDs;
    private final String context;

    /**
     * @param packageIDs the repository's map Package -> PackageInfoEx (read live)
     * @param context    the context whose packages this loader finds
     */
    public DDLoader(Map packageIDs, String context) {
        this.packageIDs = packageIDs;
        this.context = context;
    }

    public String getLocation(QName packageName) throws DeploymentException {
        PackageInfoEx info;
        synchronized (packageIDs) {
            info = (PackageInfoEx) packageIDs.get(new org.ixretia.wasp.admin.Package(context, packageName.getNamespaceURI(), packageName.getLocalPart()));
        }
        if (info == null) {
            return null;
        }
        try {
            return PackageHelper.toURL(new File(info.directory, PackageHelper.DD_FILE_PATH)).toExternalForm();
        } catch (MalformedURLException e) {
            throw new DeploymentException(e);
        }
    }
}
