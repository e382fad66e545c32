package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Finds descriptors for a builder cache miss (<code>BuilderImpl.registerLoader</code>);
 * implemented by <code>com.ixretia.wasp.admin.DDLoader</code>.
 */
public interface DescriptorLoader {
    /**
     * @param packageName QName (targetNamespace, name) of the package
     * @return URL of the package's <code>WASP-INF/package.xml</code>, or null when unknown
     */
    public String getLocation(QName packageName) throws DeploymentException;
}
