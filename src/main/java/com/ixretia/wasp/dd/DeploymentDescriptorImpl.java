package com.ixretia.wasp.dd;

import java.util.Collection;
import java.util.Map;
import javax.xml.namespace.QName;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.Documentation;
import org.ixretia.wasp.dd.DuplicatedNameException;

/**
 * Implementation of the descriptor model.
 */
public class DeploymentDescriptorImpl implements DeploymentDescriptor {
    public void setCanSetLocation(boolean canSet) {
        throw new UnsupportedOperationException();
    }

    public void setRequiredNamespace(String namespace) {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public String getTargetNamespace() {
        throw new UnsupportedOperationException();
    }

    public org.ixretia.wasp.dd.Version getVersion() {
        throw new UnsupportedOperationException();
    }

    public Collection getDependencies() {
        throw new UnsupportedOperationException();
    }

    public void addDependency(QName referredPackage, String version) throws DuplicatedNameException {
        throw new UnsupportedOperationException();
    }

    public Documentation getDocumentation() {
        throw new UnsupportedOperationException();
    }

    public boolean isLibrary() {
        throw new UnsupportedOperationException();
    }

    public boolean isClientPackage() {
        throw new UnsupportedOperationException();
    }

    public void setClientPackage(boolean client) {
        throw new UnsupportedOperationException();
    }

    public String getLocation() {
        throw new UnsupportedOperationException();
    }

    public void setLocation(String location) {
        throw new UnsupportedOperationException();
    }

    public Object addProcessing(String name) {
        throw new UnsupportedOperationException();
    }

    public Map getProcessings() {
        throw new UnsupportedOperationException();
    }
}
