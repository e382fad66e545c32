package org.ixretia.wasp.dd;

import java.util.Collection;
import java.util.Map;
import javax.xml.namespace.QName;

/**
 * One package descriptor.
 */
public interface DeploymentDescriptor {
    public String getName();

    public String getTargetNamespace();

    public org.ixretia.wasp.dd.Version getVersion();

    public Collection getDependencies();

    public void addDependency(QName referredPackage, String version) throws DuplicatedNameException;

    public Documentation getDocumentation();

    public boolean isLibrary();

    public boolean isClientPackage();

    public void setClientPackage(boolean client);

    public String getLocation();

    public void setLocation(String location);

    public Object addProcessing(String name);

    public Map getProcessings();
}
