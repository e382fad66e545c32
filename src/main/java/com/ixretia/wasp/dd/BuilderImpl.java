package com.ixretia.wasp.dd;

import java.io.InputStream;
import javax.xml.namespace.QName;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Deployment-descriptor reader with a cache by location and by QName, chained to a parent builder
 * and to registered loaders.
 */
public class BuilderImpl extends Builder {
    public void remove(QName packageName) {
        throw new UnsupportedOperationException();
    }

    public void remove(String location) {
        throw new UnsupportedOperationException();
    }

    public void setParrentBuilder(Builder parent) {
        throw new UnsupportedOperationException();
    }

    public void registerLoader(com.ixretia.wasp.dd.DescriptorLoader loader) {
        throw new UnsupportedOperationException();
    }

    public void resolveDependencies(DeploymentDescriptor dd) {
        throw new UnsupportedOperationException();
    }

    public void setResolvingMode(int mode) throws DeploymentException {
        throw new UnsupportedOperationException();
    }

    public DeploymentDescriptor read(String location) throws DeploymentException {
        throw new UnsupportedOperationException();
    }

    public DeploymentDescriptor read(String location, InputStream in) throws DeploymentException {
        throw new UnsupportedOperationException();
    }

    public DeploymentDescriptor read(QName packageName) throws DeploymentException {
        throw new UnsupportedOperationException();
    }

    public DeploymentDescriptor create(String name, String targetNamespace, String version) {
        throw new UnsupportedOperationException();
    }

    public static class BuilderFactoryImpl {
        public BuilderFactoryImpl() {
        }
    }
}
