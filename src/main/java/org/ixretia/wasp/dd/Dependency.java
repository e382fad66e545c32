package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A package's declared dependency.
 */
public interface Dependency {
    /** QName (targetNamespace, name) of the referred package. */
    public QName getReferredName();

    /** The referred descriptor; null until a builder in resolving mode 1 resolved it. */
    public DeploymentDescriptor getReferredDeploymentDescriptor();
}
