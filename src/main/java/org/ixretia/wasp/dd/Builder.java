package org.ixretia.wasp.dd;

import java.io.InputStream;
import javax.xml.namespace.QName;

/**
 * Parses <code>WASP-INF/package.xml</code> into descriptors and caches them (by location and by
 * QName).
 */
public abstract class Builder {
    public static Builder createBuilder() throws DeploymentException {
        throw new UnsupportedOperationException();
    }

    public abstract void setResolvingMode(int mode) throws DeploymentException;

    public abstract DeploymentDescriptor read(String location) throws DeploymentException;

    public abstract DeploymentDescriptor read(String location, InputStream in) throws DeploymentException;

    public abstract DeploymentDescriptor read(QName packageName) throws DeploymentException;

    public abstract DeploymentDescriptor create(String name, String targetNamespace, String version);
}
