package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A package's declared dependency.
 */
public interface Dependency {
    public QName getReferredName();

    public DeploymentDescriptor getReferredDeploymentDescriptor();
}
